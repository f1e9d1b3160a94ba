package user;

/**
 * The person using the app on this device: the customer ids the screens query tbl_Customers with,
 * the date preferences, the screen width that sizes images, and the chat paging counters.
 * AppSession fills the ids from the stored "user_id" value and the width from the display.
 */
public class CurrentUser {
    public static String userId = "0";
    public static String custId = "0";
    /** "1" shows dates month first, anything else day first. */
    public static String dateFormatType = "1";
    /** "1" reads and writes date fields as MM/dd/yyyy, anything else as dd/MM/yyyy. */
    public static String dateOrder = "1";
    public static int screenWidth = 0;
    /** How many of the newest chat messages AppConfig.getChatMessages returns. */
    public static int messagesToLoad = 20;
    /** How many messages the last AppConfig.getChatMessages call found in all. */
    public static int totalMessages = 0;
}
