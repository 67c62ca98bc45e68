package devTools;

/**
 * Screen helpers of the checkout; the checkout only declares a field of this type.
 */
public class ScreenTools {
}
