/*
 * fits a least-squares line with learn, after which the getters return its intercept and slope.
 */
package utility;

import java.util.List;

/**
 * least-squares line Y = intercept + slope * X
 */
public class LinearRegression {
	private double intercept;
	private double slope;

	public void learn(List<Double> X, List<Double> Y){
		double mx = MyFunc.mean(X), my = MyFunc.mean(Y);
		double sxy = 0, sxx = 0;
		for(int i=0; i<X.size(); i++){
			sxy += (X.get(i)-mx)*(Y.get(i)-my);
			sxx += (X.get(i)-mx)*(X.get(i)-mx);
		}
		// if every X is equal, sxx and sxy are both 0 and the slope is NaN.
		slope = sxy/sxx;
		intercept = my - slope*mx;
	}

	public double getIntercept(){
		return intercept;
	}

	public double getSlope(){
		return slope;
	}
}
