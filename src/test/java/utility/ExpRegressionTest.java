/*
 * Checks ExpRegression on noise-free exponential data, then ExtrapolatePvalueUsingExpRegression on
 * a sampled null and on a tied null that leaves nothing to fit.
 */
package utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class ExpRegressionTest {

	@Test
	public void fitsAnExponentialOfAPowerOfX() {
		//y = 2 exp(-3 x)
		List<Double> X = new ArrayList<Double>(), Y = new ArrayList<Double>(), powers = new ArrayList<Double>();
		// 38 points from x = 0.1 in steps of 0.05, below 2.
		for(double x = 0.1; x < 2; x += 0.05){
			X.add(x);
			Y.add(2*Math.exp(-3*x));
		}
		// The candidates 0.5 to 2.0 are accumulated in steps of 0.1, so 1.0 can be off by
		// rounding; the tolerance of 1e-9 absorbs it.
		for(double p = 0.5; p <= 2.0; p += 0.1) powers.add(p);
		ExpRegression E = new ExpRegression();
		E.setTrainingData(X, Y);
		E.optimizePowerOfX(powers);
		assertEquals(1.0, E.getPowerOfX(), 1e-9);
		assertEquals(2*Math.exp(-3*1.3), E.predict(1.3), 1e-9);
		// The integral of 2 exp(-3x) from 0.5 to 2.5 is (2/3)(exp(-1.5) - exp(-7.5)).
		assertEquals(2.0/3*(Math.exp(-3*0.5) - Math.exp(-3*2.5)), E.integrate(0.5, 2.5), 1e-6);
		assertEquals(0, E.getResidual(), 1e-12);
	}

	@Test(timeout = 20000)
	public void extrapolatesAPvalueBeyondTheNullSample() {
		Random r = new Random(3);
		List<Double> nullDist = new ArrayList<Double>();
		// 1 - ln U for uniform U is 1 plus an exponential variable, so the null's tail is
		// exponential.
		for(int i=0; i<1000; i++) nullDist.add(1 - Math.log(r.nextDouble()));
		ExtrapolatePvalueUsingExpRegression E = new ExtrapolatePvalueUsingExpRegression(nullDist);
		E.setPoweRange(0.5, 3.0);
		E.regress();
		// A score above every one of the 1000 samples must still get a positive p below 1/1000,
		// which counting samples alone cannot give.
		double p = E.estimatePvalue(MyFunc.max(nullDist) + 1);
		assertTrue(p + " is not below 1/1000", p > 0 && p < 1.0/1000);

		//a null tied across the fitted percentiles leaves nothing to fit
		for(int i=0; i<1000; i++) nullDist.set(i, i < 50 ? 0.5 : 1.0);
		try {
			new ExtrapolatePvalueUsingExpRegression(nullDist).regress();
			fail("regressed on a tied null");
		} catch (MyException e) {
			assertTrue(e.getMessage().contains("no width"));
		}
	}
}
