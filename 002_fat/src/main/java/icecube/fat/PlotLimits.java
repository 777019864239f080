package icecube.fat;

/**
 * A class to hold min and max values.
 */
class PlotLimits {
  public double min;
  public double max;
}
