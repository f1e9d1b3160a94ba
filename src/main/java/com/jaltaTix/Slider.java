/*
 * Shows a gallery of images as swipeable full-screen pages. onCreate reads the galleryImages and
 * galleryPosition extras and attaches a SliderAdapter starting at that position. Each page
 * rewrites its URL to the larger image and loads it through ImageLoader with a PhotoViewAttacher target. A
 * configuration change rebuilds the adapter at the saved page, while any other state save sends
 * the user back to the main activity.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import uk.co.senab.photoview.PhotoViewAttacher;
import devTools.ImageLoader;

public class Slider extends Activity {

    ViewPager pager;
    private String imageFolder;
    Activity activity;
    /**
     * Set in onConfigurationChanged and cleared again in onSaveInstanceState, so it covers only a
     * single state save.
     */
    boolean configChanging = false;
    int savedPosition = 0;
    /**
     * Reassigned for every page that is created, so it holds only the latest one.
     */
    PhotoViewAttacher target;
	protected ImageLoader imageLoader;
	
    String[] imageUrls = null;

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        configChanging = true;
        super.onConfigurationChanged(configuration);
        
        // The current page is read before the new adapter replaces the old one, then restored.
        savedPosition = pager.getCurrentItem(); 
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new SliderAdapter(imageUrls));
        pager.setCurrentItem(savedPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slider);
        activity = this;

        imageLoader = new ImageLoader(this);

        Bundle extras = getIntent().getExtras();

        // A missing extras bundle throws here. A missing galleryImages array leaves imageUrls
        // null, so getCount throws later.
        imageUrls = extras.getStringArray("galleryImages");
        int position = extras.getInt("galleryPosition", 0);

        imageFolder = AppConfig.getImageFolder();

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new SliderAdapter(imageUrls));
        pager.setCurrentItem(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Unless the configuration is changing, return to the main activity
        if (!configChanging) {
			try {
				// The class name is built as "com." plus the configured name; for example,
				// "MainActivity" gives com.MainActivity. If the lookup fails, the error is logged
				// and the slider stays open.
				final Intent intent = new Intent(this, Class.forName(String.format("com.%s", AppConfig.getMainActivityName())));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// FLAG_ACTIVITY_CLEAR_TOP clears activities above the main activity, and the EXIT
				// extra is passed to it.
				intent.putExtra("EXIT", true);
				startActivity(intent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        configChanging = false;
    }

    private class SliderAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        private String[] urls;

        SliderAdapter(String[] imageUrls) {
            this.urls = imageUrls;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.layout_slider_image, view, false);

            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);

            target = new PhotoViewAttacher(imageView);
            // Inserts "big" after every occurrence of the image folder. For example, with folder
            // img, …/img/a.jpg becomes …/img/big/a.jpg.
            imageLoader.displayImageWithTarget(urls[position].replaceAll(String.format("/%s/", imageFolder),
            								"/" + imageFolder + "/big/"), activity, imageView, target);

            // The page's root layout is itself the key object, which isViewFromObject compares by
            // equality.
            view.addView(imageLayout, 0);

            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * No pager state is restored, and saveState returns null, so nothing is kept.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
