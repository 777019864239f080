package icecube.fat;

/**a list of the plotting types that are permissable
 */
class PlotTypes {
  /**
   * Plot type codes, kept as int constants.
   */
  static final int EMPTY_PLOT_TYPE       = 0;
  static final int RATE_PLOT_TYPE        = 1;
  static final int TEMPERATURE_PLOT_TYPE = 2;
  static final int PRESSURE_PLOT_TYPE    = 3;
  static final int VOLTAGE_PLOT_TYPE     = 4;
}
