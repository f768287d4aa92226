/**
 * Holds two mutable static integer bounds, 130 and 15, shared program-wide.
 */
final class Config {
   public static int maxValue = 130;
   public static int minValue = 15;
}
