package de.brilaro.lib.utils.math;

import java.util.Arrays;
import java.util.Random;

/**
 * Implementation of the Nelder-Mead or Amoeba downhill optimization algorithm
 */
public class Amoeba {
	/**
	 * Once nfunc reaches this limit the private minimize throws IllegalStateException instead of
	 * returning.
	 */
	private final int NMAX = 1000;	// max number of function evaluations allowed.
	private float ftol;				// fractional convergence tolerance.
	private float fmin;				// min function value (after minimize)
	private int nfunc;				// number of function evaluations (after minimize)
	private float[] y;
	private float[][] p;
	private int mpts,ndim;

	public Amoeba(float tolerance) {
		ftol=tolerance;
		// Sentinel until a minimize call succeeds; 0x7fffffff converted to float rounds to 2^31.
		fmin=0x7fffffff;
	}

	public float getFuncMin() {
		return fmin;
	}

	public int getNumberFunc() {
		return nfunc;
	}

	// compute sum of all points (psum) in simplex.
	private void getPsum(float[][] p, float[] psum) {
		for (int j=0;j<ndim;j++) {
			float sum=0;
			for (int i=0;i<mpts;i++) sum += p[i][j];
			psum[j]=sum;
		}
	}

	/**
	 * Builds ndim+1 vertices: vertex 0 is the start point and vertex i is the start point shifted
	 * by dels[i-1] along axis i-1; dels must be at least as long as point.
	 */
	public float[] minimize(float[] point, float[] dels, FitnessFunction func) {
		int ndim = point.length;
		float[][] pp = new float[ndim+1][ndim];

		// Prepare initial simplex.
		for (int i = 0; i <= ndim; i++) {
			for (int j = 0; j < ndim; j++) {
				pp[i][j] = point[j];
			}
			if (i != 0) {
				pp[i][i - 1] += dels[i - 1];
			}
		}
		return minimize(pp, func);
	}

	/**
	 * On failure, retries from random start points in [0, randMultp) per axis until one converges,
	 * at most NMAX times, then rethrows the first failure. The caller's point array is left as it is.
	 */
	public float[] minimize(float[] point, float[] dels, float randMultp, FitnessFunction func) {
		int ndim = point.length;
		float[][] pp = new float[ndim+1][ndim];
		int i; int j;
		// Prepare initial simplex.
		for (i = 0; i <= ndim; i++) {
			for (j = 0; j < ndim; j++) {
				pp[i][j] = point[j];
			}
			if (i != 0) {
				pp[i][i - 1] += dels[i - 1];
			}
		}
		Random rand = new Random();
		float[] res = null;
		try {
			res = minimize(pp, func);
		} catch(Exception e) {
			point = point.clone();
			for(int tries = 0; res == null; tries++) {
				if (tries == NMAX) throw e;
				System.err.println("NMAX exceeded, trying with random again");
				for(i=0; i<point.length; i++)
					point[i] = rand.nextFloat() * randMultp;
				try {
					res = minimize(point, dels, func);
				} catch(Exception e1) {
					// Reports the start point that failed.
					System.err.println("NMAX exceeded, trying with random again " + Arrays.toString(point));
				}
			}
		}
		return res;
	}

	/**
	 * Works on pp in place and keeps it, along with y, in fields, so one instance must not run two
	 * minimizations at the same time.
	 */
	private float[] minimize(float[][] pp, FitnessFunction func) {
		mpts=pp.length;
		ndim=pp[0].length;
		float[] psum=new float[ndim];
		float[] pmin=new float[ndim];
		float[] x=new float[ndim];

		p=pp;

		if(y == null || y.length != mpts)
			y = new float[mpts];
		for (int i=0; i<mpts; i++) {
			for (int j=0; j<ndim; j++) x[j]=p[i][j];
			y[i]=func.computeFitness(x);
		}

		nfunc=0; // Keep track of nfunc.
        getPsum(p,psum);
		for (;;) {
			int ilo=0;
            // ihi and inhi start on the worse of the first two vertices, so at least two vertices
            // are required.
            int ihi = y[0] > y[1] ? 1: 0;
            int inhi = ihi;
			for (int i=0;i<mpts;i++) { // Determine which point is highest (worst), next-highest, and lowest (best),
				if (y[i] <= y[ilo]) ilo=i;
				if (y[i] > y[ihi]) {
					inhi=ihi;
					ihi=i;
				} else if (y[i] > y[inhi] && i != ihi) inhi=i;
			}

            // Relative spread between best and worst values; the 1e-10 term avoids dividing by
            // zero when both are 0.
            double rtol=2.0*Math.abs(y[ihi]-y[ilo])/(Math.abs(y[ihi])+Math.abs(y[ilo])+1e-10f); // Compute fractional range from highest to lowest

			if (rtol < ftol) { // If returning, put best point and value in slot 0.
				// The best vertex is swapped into slot 0, and pmin and fmin are read from slot 0,
				// so the returned point is the best one.
				float tmp=y[0]; y[0]=y[ilo]; y[ilo]=tmp;
				for (int i=0;i<ndim;i++) {
					tmp=p[0][i]; p[0][i]=p[ilo][i]; p[ilo][i]=tmp;
					pmin[i]=p[0][i];
				}
				fmin=y[0];

				return pmin;
			}
			if (nfunc >= NMAX) throw new IllegalStateException("NMAX exceeded");
			// Counts the reflection and one follow-up trial up front; the else branch refunds one
			// when only the reflection was used.
			nfunc += 2;
			// Begin a new iteration. First extrapolate by a factor -1 through the face of the simplex
			double ytry=amotry(p, y, psum, ihi, -1.0f, func); // across from the high point,
			if (ytry <= y[ilo]) { // i.e., reflection, to try to get a better point.
				ytry=amotry(p, y, psum, ihi, 2.0f, func); // better than the best point, so extrapolate by a factor 2
			} else if (ytry >= y[inhi]) {

				double ysave=y[ihi];	// reflected point at least is not better
				ytry=amotry(p, y, psum, ihi, 0.5f, func); // contract the simplex in one dimension
				if (ytry >= ysave) {
					if (ytry >= ysave) { // at least as high as the original
						for (int i=0;i<mpts;i++) {
							if (i != ilo) {	// Can't seem to improve things. Contract the simplex to the best point
								for (int j=0;j<ndim;j++) {
									// Every vertex except the best moves halfway toward it; psum
									// is reused as scratch space, then recomputed below.
									psum[j]=0.5f*(p[i][j]+p[ilo][j]);
									p[i][j]=psum[j];
								}

								y[i]=func.computeFitness(psum);
							}
						}
					}
					nfunc += ndim;
					getPsum(p,psum);
				}
			} else --nfunc;	// Correct for evaluation loss.
		}
	}

	public interface FitnessFunction {
		public float computeFitness(float[] point);
	}

	private float amotry(float[][] p, float[] y, float[] psum, int ihi, float fac, FitnessFunction func) {
		float[] ptry=new float[ndim];
		// The trial point is centroid*(1-fac) + worst*fac, taking the centroid of the other
		// vertices. fac=-1 reflects, 2 expands, and 0.5 contracts.
		float fac1=(1-fac)/ndim;
		float fac2=fac1-fac;
		int j;
		for (j=0;j<ndim;j++) ptry[j]=psum[j]*fac1-p[ihi][j]*fac2;
		float ytry=func.computeFitness(ptry);	// evaluate the function at the trial point.
		// The worst vertex is replaced only on improvement, and psum is updated by the difference
		// instead of being recomputed.
		if (ytry < y[ihi]) {	// if it's better than the highest, then replace the highest.
			y[ihi]=ytry;
			for (j=0; j<ndim; j++) {
				psum[j] += ptry[j]-p[ihi][j];
				p[ihi][j]=ptry[j];
			}
		}
		return ytry;
	}
}
