/*
 * Holds a one-dimensional histogram with equal-width bins plus underflow, overflow and
 * total-weight counters, and fits a Gaussian peak in it. Entries arrive through increment, or
 * through add and copy from another histogram with identical binning. A peak window comes from
 * cutTailsThreshold or cutTailsCumulative as a BinRange of inclusive bin indices, which fitXPeak
 * takes. fitXPeak fits a parabola to the logarithm of the bin contents with quadraticFit. All
 * state-touching methods except two helpers synchronize on the instance, and resetBins clears
 * every counter together with the bins.
 */
package icecube.fat;

import java.awt.geom.GeneralPath;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class Histogram {

   /**
    * Validation and allocation are left to resetBins, so bad arguments throw
    * IllegalArgumentException before any field is set.
    */
   public Histogram( int nbins, double xmin, double xmax ) {
      resetBins( nbins, xmin, xmax );
   }

   /**
    * Replaces the bin array and zeroes all totals, so earlier entries are lost. The bin width
    * follows from the range, e.g. nbins=100, xmin=0, xmax=10 gives dx=0.1.
    */
   public synchronized void resetBins( int nbins, double xmin, double xmax ) {
      if ( nbins < 1 || xmin >= xmax ) {
         throw new IllegalArgumentException( "invalid nbins="+nbins+
                                             ",xmin="+xmin+",xmax="+xmax );
      } else {
         y = new double[nbins];
         this.nbins = nbins;
         this.xmin = xmin;
         this.xmax = xmax;
         dx = (xmax-xmin)/nbins;
         underflow = 0.;
         overflow = 0.;
         ytot = 0.;
      }
   }
   
   /**
    * ytot counts every entry, including those that go to underflow or overflow. With xmin=0 and
    * dx=0.1, x=0.25 gives (0.25-0)/0.1=2.5, truncated to bin 2.
    */
   public synchronized void increment( double x ) {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      ytot++;
      if ( x < xmin ) {
         underflow++;
      } else if ( x >= xmax ) {
         overflow++;
      } else {
         int ibin = (int) ((x - xmin)/dx);
         // Rounding in the division can yield nbins for x just below xmax, and this keeps the
         // array index in range.
         if ( ibin >= nbins ) {
            overflow++;
         } else {
            y[ibin]++;
         }
      }
   }
   
   /**
    * Chooses the bin exactly as the unweighted version does, but adds w wherever that version adds
    * one, so negative or fractional weights are allowed.
    */
   public synchronized void increment( double x, double w ) {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      ytot += w;
      if ( x < xmin ) {
         underflow += w;
      } else if ( x >= xmax ) {
         overflow += w;
      } else {
         int ibin = (int) ((x - xmin)/dx);
         if ( ibin >= nbins ) {
            overflow += w;
         } else {
            y[ibin] += w;
         }
      }
   }
   
   /**
    * Binning must match exactly, using double equality on the limits. Counters and bins are summed
    * element by element, and htot is left unchanged.
    */
   public synchronized void add( Histogram htot ) {
      if ( y == null || htot.y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      if ( htot.nbins != nbins || htot.xmin != xmin || htot.xmax != xmax ) {
         throw new Error( "Binning doesn't match." );
      }
      underflow += htot.underflow;
      overflow += htot.overflow;
      ytot += htot.ytot;
      for ( int i=0; i<nbins; i++ ) {
         y[i] += htot.y[i];
      }
   }
   
   /**
    * Same as add(Histogram) but multiplies each of the other histogram's totals and bins by scale
    * first. A scale of -1 subtracts.
    */
   public synchronized void add( Histogram htot, double scale ) {
      if ( y == null || htot.y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      if ( htot.nbins != nbins || htot.xmin != xmin || htot.xmax != xmax ) {
         throw new Error( "Binning doesn't match." );
      }
      underflow += scale*htot.underflow;
      overflow += scale*htot.overflow;
      ytot += scale*htot.ytot;
      for ( int i=0; i<nbins; i++ ) {
         y[i] += scale*htot.y[i];
      }
   }
   
   /**
    * Builds a step outline that starts at (xmin,0), draws a flat segment at height y[i] across
    * each bin joined by vertical jumps, and drops back to zero at the right edge. x advances by
    * repeated addition of dx, so the last point can differ from xmax by rounding.
    */
   public synchronized GeneralPath makePath() {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      GeneralPath path = new GeneralPath();
      double x = xmin;
      path.moveTo( (float) x, 0.f );
      for ( int i=0; i<nbins; i++ ) {
         path.lineTo( (float) x, (float) y[i] );
         x += dx;
         path.lineTo( (float) x, (float) y[i] );
      }
      path.lineTo( (float) x, 0.f );
      return path;
   }
   
   /**
    * Out-of-range indices raise the checked Failure rather than an array exception.
    */
   public synchronized double getContents( int i ) throws Failure {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      if ( i < 0 || i >= nbins ) {
         throw new Failure( this, "Bin index "+i+" is out of range." );
      } else {
         return y[i];
      }
   }
   
   public synchronized double getUnderflow() {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      return underflow;
   }
   
   public synchronized double getOverflow() {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      return overflow;
   }
   
   /**
    * This total includes underflow and overflow. Unlike the other getters it has no initialization
    * check.
    */
   public synchronized double getContentSum() {
      return ytot;
   }
   
   /**
    * Assumes entries are spread evenly within each bin. It adds whole interior bins plus the
    * covered fractions of the two end bins. E.g. xmin=0, dx=1, x1=1.25, x2=3.5 gives i1=1 and
    * i2=3, and the sum is y[2]+0.75*y[1]+0.5*y[3]. The local ytot hides the field of the same
    * name.
    */
   public synchronized double getContentSum( double x1, double x2 )
      throws Failure {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      if ( x1 >= x2 ) {
         throw new IllegalArgumentException( "x1="+x1+", x2="+x2 );
      }
      if ( x1 < xmin || x2 > xmax ) {
         throw new Failure( this, "x range extends beyond bounds of histogram" );
      }
      int i1 = (int) ((x1-xmin)/dx);
      int i2 = (int) ((x2-xmin)/dx);
      double sum = 0.;
      double ytot = 0.;
      for ( int i=i1+1; i<i2; i++ ) {
         ytot += y[i];
      }
      // Positions within the end bins, as fractions of a bin.
      x1 = (x1 - (xmin+i1*dx))/dx;
      x2 = (x2 - (xmin+i2*dx))/dx;
      // Both limits fall in one bin, so only the fraction between them counts.
      if ( i1 == i2 ) {
         sum = (x2-x1)*y[i1];
      } else {
         // Here x2 equals xmax, so i2 points one past the last bin; its fraction is 0 and y[i2]
         // must not be read.
         if ( i2 == nbins ) {
            sum = ytot + (1.-x1)*y[i1];
         } else {
            sum = ytot + (1.-x1)*y[i1] + x2*y[i2];
         }
      }
      return sum;
   }
   
   /**
    * Centre of bin i is xmin+dx*(i+0.5), e.g. 0.05 and 0.15 for the first two bins with xmin=0 and
    * dx=0.1.
    */
   public synchronized double[] getBinCenters() {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      double[] x = new double[nbins];
      for ( int i=0; i<nbins; i++ ) {
         x[i] = xmin + dx*(i+.5);
      }
      return x;
   }
   
   /**
    * Copies into a new array, so later changes by the caller do not touch the histogram.
    */
   public synchronized double[] getContents() {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      double[] yy = new double[nbins];
      System.arraycopy( y, 0, yy, 0, nbins );
      return yy;
   }
   
   public synchronized int getNBins() {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      return nbins;
   }
   
   public synchronized double getXMin() {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      return xmin;
   }
   
   public synchronized double getXMax() {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      return xmax;
   }
   
   /**
    * Starting from -Double.MAX_VALUE lets all-negative contents, possible with weights, still
    * report their true maximum.
    */
   public synchronized double getNMax() {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      double ymax = -Double.MAX_VALUE;
      for ( int i=0; i<nbins; i++ ) {
         if ( y[i] > ymax ) {
            ymax = y[i];
         }
      }
      return ymax;
   }
   
   public synchronized double getNMin() {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      double ymin = Double.MAX_VALUE;
      for ( int i=0; i<nbins; i++ ) {
         if ( y[i] < ymin ) {
            ymin = y[i];
         }
      }
      return ymin;
   }
   
   /**
    * The copy is built through the constructor and then overwritten, so it gets the same binning
    * and scale times every counter. A scale of 1 gives a duplicate.
    */
   public synchronized Histogram copy( double scale ) {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      Histogram hcopy = new Histogram( nbins, xmin, xmax );
      for ( int i=0; i<nbins; i++ ) {
         hcopy.y[i] = scale*y[i];
      }
      hcopy.underflow = scale*underflow;
      hcopy.overflow = scale*overflow;
      hcopy.ytot = scale*ytot;
      return hcopy;
   }
   
   /**
    * Reads nbins without taking the lock and prints every bin.
    */
   public void writePairs( PrintStream out ) {
      writePairs( out, 0, nbins-1 );
   }
   
   /**
    * Prints bins i1 through i2 inclusive as tab-separated centre and content. Indices outside
    * 0..nbins-1 throw ArrayIndexOutOfBoundsException.
    */
   public synchronized void writePairs( PrintStream out, int i1, int i2 ) {
      if ( y == null ) {
         throw new Error( "Histogram was not initialized." );
      }
      // Starting at the first bin's centre makes x+dx*i the centre of bin i.
      double x = xmin + dx/2.;
      for ( int i=i1; i<=i2; i++ ) {
         out.println( x+dx*i+"\t"+y[i] );
      }
   }
   
   /**
    * Searches the whole histogram.
    */
   public BinRange cutTailsThreshold( double f1, double f2 )
      throws Failure {
      return cutTailsThreshold( f1, f2, xmin, xmax );
   }
   
   /**
    * Return a range of bins that are near the peak value, which is done
    * by scanning outward from the peak bin until finding bins with
    * values less than f1 (on left side) and f2 (on right side) times the
    * peak bin value.
    */
   public synchronized BinRange cutTailsThreshold( double f1, double f2,
            double x1, double x2 )
         throws Failure {

      // Turns the x limits into bin indices clamped to the histogram, e.g. x2=xmax gives nbins,
      // which is clamped to nbins-1.
      int imin = (int) Math.floor( (x1 - xmin) / dx );
      if ( imin < 0 ) {
         imin = 0;
      }
      int imax = (int) Math.floor( (x2 - xmin) / dx );
      if ( imax > nbins - 1 ) {
         imax = nbins - 1;
      }
      if ( imax - imin + 1 < 3 ) {
         throw new Failure( this, 
               "Less than 3 bins specified for initial range." );
      }
      if ( f1 >= 1. || f2 >= 1. || f1 < 0. || f2 < 0. ) {
         throw new IllegalArgumentException( "Invalid fractions." );
      }
      // Because ymax starts at 0, only a strictly positive bin can be the peak. Ties keep the
      // leftmost bin, and a range with no positive bin fails.
      double ymax = 0.;
      int i0 = -1;
      for ( int i=imin; i<=imax; i++ ) {
         if ( y[i] > ymax ) {
            i0 = i;
            ymax = y[i];
         }
      }
      if ( i0 < 0 ) {
         throw new Failure( this, "Maximum bin not found." );
      }
      // Grows left while the next bin still holds at least f1*ymax. E.g. ymax=100, f1=0.5 and left
      // neighbours 80, 60, 40 take in 80 and 60 and stop before 40.
      int i1 = i0;
      for ( int i=i0; i>imin; i-- ) {
         if ( y[i-1] < f1*ymax ) {
            break;
         }
         i1--;
      }
      if ( i1 < imin ) {
         i1 = imin;
      }
      // Mirror of the left scan, using f2 and stopping at imax.
      int i2 = i0;
      for ( int i=i0; i<imax; i++ ) {
         if ( y[i+1] < f2*ymax ) {
            break;
         }
         i2++;
      }
      if ( i2 > imax ) {
         i2 = imax;
      }
      BinRange b = new BinRange();
      b.min = i1;
      b.max = i2;
      return b;
   }

   public BinRange cutTailsCumulative( double f1, double f2 )
         throws Failure {
      return cutTailsCumulative( f1, f2, xmin, xmax );
   }
   
   /**
    * Calculate the range of bins over which a peak is to be fit.
    * <p>
    * The method scans outward from the peak bin so that the number of events
    * beyond the range represents the fractions f1 and f2 of the number
    * of events to the left and right of the peak bin, including a .5*ymax
    * contribution from the peak bin itself.  A single bin may be included
    * if needed to be as close as possible to the target fractions.
    */
   public synchronized BinRange cutTailsCumulative( double f1, double f2,
            double x1, double x2 )
         throws Failure {

      // Find maximum bin.

      BinRange b = new BinRange();
      // Same window clamping and peak search as cutTailsThreshold.
      int imin = (int) Math.floor( (x1 - xmin) / dx );
      if ( imin < 0 ) {
         imin = 0;
      }
      int imax = (int) Math.floor( (x2 - xmin) / dx );
      if ( imax > nbins - 1 ) {
         imax = nbins - 1;
      }
      if ( imax - imin + 1 < 3 ) {
         throw new Failure( this, 
               "Less than 3 bins specified for initial range." );
      }
      if ( f1 >= 1. || f2 >= 1. || f1 < 0. || f2 < 0. ) {
         throw new IllegalArgumentException( "Invalid fractions." );
      }
      double ymax = 0.;
      int i0 = -1;
      for ( int i=imin; i<=imax; i++ ) {
         if ( y[i] > ymax ) {
            i0 = i;
            ymax = y[i];
         }
      }
      if ( i0 < 0 ) {
         throw new Failure( this, "Maximum bin not found." );
      }

      // Find left side bin value.

      int i1min = -1;
      // The left total counts underflow, the bins from imin up to the peak, and half the peak bin.
      // Bins below imin are not counted.
      double nleft = underflow + .5*y[i0];
      for ( int i=imin; i<i0; i++ ) {
         nleft += y[i];
      }
      // Fails on a zero total as well as a negative one.
      if ( nleft <= 0. ) {
         throw new Failure( this, "Total events to left is negative." );
      }
      // Accumulates from the far left until it reaches f1 of the left total. On overshoot the
      // limit steps back one bin from the crossing bin, but never below imin. E.g. underflow 0,
      // bins 2, 5, 10 then a peak of 40, and f1=0.1 give a cut of 3.7, which is crossed at the
      // second bin, so i1min=imin.
      double nleft_cut = f1*nleft;
      double ncount = underflow;
      if ( ncount >= nleft_cut ) {
         i1min = imin;
      } else {
         for ( int i=imin; i<i0; i++ ) {
            ncount += y[i];
            if ( ncount == nleft_cut ) {
               i1min = i;
               break;
            } else if ( ncount > nleft_cut ) {
               i1min = i - 1;
               if ( i1min < imin ) {
                  i1min = imin;
               }
               break;
            }
         }
      }
      // The target was never reached before the peak, so the range starts at the peak bin.
      if ( i1min == -1 ) {
         i1min = i0;
      }

      // Find right side bin value.

      int i2max = -1;
      // Mirror of the left side: overflow, bins right of the peak up to imax, and half the peak
      // bin. The scan runs inward from imax.
      double nright = overflow + .5*y[i0];
      for ( int i=i0+1; i<=imax; i++ ) {
         nright += y[i];
      }
      if ( nright <= 0. ) {
         throw new Failure( this, "Total events to right is negative." );
      }
      double nright_cut = f2*nright;
      ncount = overflow;
      if ( ncount >= nright_cut ) {
         i2max = imax;
      } else {
         for ( int i=imax; i>i0; i-- ) {
            ncount += y[i];
            if ( ncount == nright_cut ) {
               i2max = i;
               break;
            } else if ( ncount > nright_cut ) {
               i2max = i + 1;
               if ( i2max > imax ) {
                  i2max = imax;
               }
               break;
            }
         }
      }
      if ( i2max == -1 ) {
         i2max = i0;
      }

      // Move the limits inward past bins with less than 3 events.

      for ( ; i1min <= i0; i1min++ ) {
         if ( y[i1min] >= 3. ) {
            break;
         }
      }
      for ( ; i2max >= i0; i2max-- ) {
         if ( y[i2max] >= 3. ) {
            break;
         }
      }

      // Return limiting bins.

      b.min = i1min;
      b.max = i2max;
      return b;
   }

   /**
    * Inclusive bin indices. The class is an inner class, so it is created from a Histogram
    * instance.
    */
   public class BinRange {
      public int min;
      public int max;
   }
   
   /**
    * Fits bins bin1 through bin2 inclusive, with no bounds check against nbins. A Gaussian becomes
    * a parabola in x after taking its logarithm, so a quadratic fit to log(content) yields its
    * mean and width. The local y and dy hide the field, which is reached as this.y.
    */
   synchronized public Fit fitXPeak( int bin1, int bin2, boolean errors )
         throws Failure {
      Fit fit = new Fit();
      double[] x = null;
      double[] y = null;
      double[] dy = null;
      int m = bin2-bin1+1;
      if ( m < 3 ) {
         throw new Failure( this, "Not enough bins for fit." );
      }

      // Set up log(y) with weights to do parabolic fit.

      x = new double[m];
      y = new double[m];
      dy = new double[m];
      for ( int i=0; i<m; i++ ) {
         x[i] = xmin + dx*(bin1+i+.5);
         double yi = this.y[bin1+i];
         if ( yi >= 1. ) {
            // For a Poisson count n, the variance of log(n) is about 1/n, and dy stores that
            // variance.
            y[i] = Math.log( yi );
            dy[i] = 1./yi;
         } else {
            y[i] = 0.;
            dy[i] = 1.;   // ==> weight is 1.
         }
      }

      fit = quadraticFit( x, y, dy );

      // Reject fit results if outside limits.

      if ( fit.mean < xmin+dx*bin1 || fit.mean > xmin+dx*(bin2+1) ) {
         throw new Failure( this, "Fit value outside peak window." );
      }
      if ( !errors ) {
         return fit;
      }

      // Calculate errors by shifting each point in turn and refitting.

      double wmeansqr = 0.;
      double wsigmasqr = 0.;
      for ( int i = 0; i < m; i++ ) {
         double eps = .5*Math.sqrt( dy[i] );
         y[i] = y[i] + eps;
         Fit newfit = quadraticFit( x, y, dy );
         double dmean = newfit.mean - fit.mean;
         double dsigma = newfit.sigma - fit.sigma;
         y[i] = y[i] - eps;
         wmeansqr += dmean*dmean/(eps*eps)*dy[i];
         wsigmasqr += dsigma*dsigma/(eps*eps)*dy[i];
      }
      fit.sigmaMean = Math.sqrt( wmeansqr );
      fit.sigmaSigma = Math.sqrt( wsigmasqr );
      
      return fit;
   }
   
   /**
    * Weighted least squares for c0+c1*x+c2*x^2 with weights 1/dy, giving weight yi for counted
    * bins. The sums are s0=Σw, s1=Σwy, s2=Σwx, s3=Σwxy, s4=Σwx², s5=Σwx²y, s6=Σwx³ and s7=Σwx⁴,
    * the entries of the normal equations.
    */
   private Fit quadraticFit( double[] x, double[] y, double[] dy )
         throws Failure {
      
      // Calculate sums needed for closed form solution.

      double b = 0;
      double s0 = 0;
      double s1 = 0;
      double s2 = 0;
      double s3 = 0;
      double s4 = 0;
      double s5 = 0;
      double s6 = 0;
      double s7 = 0;
      int m = x.length;
      for ( int i=0; i<m; i++ ) {
         double xi = x[i];
         double yi = y[i];

         // Weighted sums of powers of x, and of y times powers of x.

         b = 1./dy[i];
         s0 += b;
         s1 += b*yi;
         b *= xi;
         s2 += b;
         s3 += b*yi;
         b *= xi;
         s4 += b;
         s5 += b*yi;
         b *= xi;
         s6 += b;
         s7 += b*xi;
      }
      // By Cramer's rule, a equals -c2 times the determinant of the normal matrix, so zero means
      // no curvature.
      double a = s4*s4*s1-s2*s6*s1-s2*s4*s3+s0*s6*s3+s2*s2*s5-s0*s4*s5;
      if ( a != 0. ) {
         Fit fit = new Fit();
         // This is -c1/(2*c2) with the common determinant cancelled out.
         fit.mean = 
            (s4*s6*s1-s2*s7*s1-s4*s4*s3+s0*s7*s3+s2*s4*s5-s0*s6*s5)/2./a;
         // The numerator is the normal-matrix determinant D, so this is sqrt(-1/(2*c2)). A
         // parabola opening upward makes the argument negative and sigma NaN.
         fit.sigma = 
            Math.sqrt( .5*(-s4*s4*s4+2*s2*s4*s6-s0*s6*s6-s2*s2*s7+s0*s4*s7)/a );
         return fit;
      } else {
         throw new Failure( this, "Fit failed, no curvature." );
      }
   }
   
   /**
    * sigmaMean and sigmaSigma stay 0 unless fitXPeak was called with errors=true.
    */
   public class Fit {
      public double mean;
      public double sigmaMean;
      public double sigma;
      public double sigmaSigma;
   }

   /**
    * Checked exception for fit and range problems, carrying the histogram it came from.
    */
   public static class Failure extends Exception {
      private final Histogram histogram;

      public Failure( Histogram histogram, String msg ) {
         super( msg );
         this.histogram = histogram;
      }
   }
   
   /**
    * Interactive Monte Carlo test. For each request it fills nsim 100-bin histograms with nevents
    * Gaussian samples, fits each one, and prints the average fitted mean and width, their average
    * error estimates, and their spread. Non-numeric input throws NumberFormatException, and a fit
    * Failure ends the program.
    */
   public static void main( String[] args ) throws IOException,Failure {
      BufferedReader in = new BufferedReader(
            new InputStreamReader( System.in ) );
      for (;;) {
         System.out.println( "Enter xmin, xmax, peak mean, peak sigma, "+
               "nevents, nsim (or blank to stop):" );
         String line = in.readLine();
         if ( line == null || line.equals( "" ) ) {
            break;
         }
         // Splits on runs of whitespace, and only the first six fields are used.
         String[] w = line.split( "\\s++" );
         if ( w.length < 6 ) {
            System.out.println( "Try again." );
            continue;
         }
         double xmin = Double.parseDouble( w[0] );
         double xmax = Double.parseDouble( w[1] );
         double x0 = Double.parseDouble( w[2] );
         double w0 = Double.parseDouble( w[3] );
         int nhits = Integer.parseInt( w[4] );
         int nsim = Integer.parseInt( w[5] );
         double sum_x0 = 0.;
         double sum_x0_sq = 0.;
         double sum_x0_err = 0.;
         double sum_w0 = 0.;
         double sum_w0_sq = 0.;
         double sum_w0_err = 0.;
         for ( int i1=0; i1<nsim; i1++ ) {
            Histogram h = new Histogram( 100, xmin, xmax );
            for ( int i2=0; i2<nhits; i2++ ) {
               double phi = Math.PI*2*Math.random();
               // Box–Muller transform: sqrt(2ln(1/u))*cos(phi) with uniform u and phi is a
               // standard normal deviate, scaled by w0 and shifted by x0.
               double x = x0 + w0*Math.sqrt(2*Math.log(1/Math.random()))*Math.cos(phi);
               h.increment( x );
            }
            // Fractions of 0.5 keep the bins at or above half the peak height.
            BinRange brange = h.cutTailsThreshold( .5, .5 );
            Fit fit = h.fitXPeak( brange.min, brange.max, true );
            sum_x0 += fit.mean;
            sum_x0_sq += fit.mean*fit.mean;
            sum_x0_err += fit.sigmaMean;
            sum_w0 += fit.sigma;
            sum_w0_sq += fit.sigma*fit.sigma;
            sum_w0_err += fit.sigmaSigma;
         }
         double x0avg = sum_x0/nsim;
         double x0err = sum_x0_err/nsim;
         // The RMS is computed as sqrt(E[x²]-E[x]²). With nsim=0 the averages are NaN.
         double x0rms = Math.sqrt( sum_x0_sq/nsim - x0avg*x0avg );
         System.out.println( "Average fit results for mean: x="+x0avg+
               "  uncertainty="+x0err );
         System.out.println( "RMS of fit results for mean: "+x0rms );

         double w0avg = sum_w0/nsim;
         double w0err = sum_w0_err/nsim;
         double w0rms = Math.sqrt( sum_w0_sq/nsim - w0avg*w0avg );
         System.out.println( "Average fit results for width: w="+w0avg+
               "  uncertainty="+w0err );
         System.out.println( "RMS of fit results for width: "+w0rms );
      }
   }
   
   private int nbins;
   private double xmin;
   private double xmax;
   private double dx;
   /**
    * Per-bin sums of entries or weights. It is null until resetBins first runs, and every other
    * method's initialization check tests it.
    */
   private double[] y = null;
   private double underflow;
   private double overflow;
   /**
    * Total of all entries or weights, including underflow and overflow.
    */
   private double ytot;
}
