/*
 * Fits y = a·exp(b·x^p) by regressing log y linearly on x^p. The intercept and slope then give a =
 * exp(intercept) and b = slope. Training data are copied, and the transformed lists powX and logY
 * are cached; setPowerOfX rebuilds powX. optimizePowerOfX refits for each candidate p and keeps
 * the one with the smallest sum of squared residuals on the original scale. integrate applies
 * Simpson's rule to predict.
 */
package utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.analysis.SimpsonIntegrator;
import org.apache.commons.math.analysis.UnivariateRealFunction;

/**
 * 指数回帰を行うクラス．初期化して，setTrainingData()の後にlearn()，もしくはlearn(X, Y)を用いて回帰を行う．predict()で予測，
 * getResidual()で残差を求めることができる．integrate()で，定積分の計算をすることができる．
 *
 */
public class ExpRegression {
	private List<Double> X;
	private List<Double> Y;
	private double powerOfX = 1.0;
	
	private List<Double> powX;
	private List<Double> logY;
	
	private LinearRegression L;
	
	private int n;
	
	private double a;
	private double b;
	
	public ExpRegression(){
	}
	
	public void setPowerOfX(double d){
		powerOfX = d;
		// Rebuilds powX only when training data already exist; otherwise the new power takes
		// effect at the next setTrainingData.
		if( powX != null && !powX.isEmpty() && !X.isEmpty() ){
			powX.clear();
			for(int i=0; i<n; i++) powX.add( Math.pow(X.get(i), powerOfX) );
		}
	}
	
	public double getPowerOfX(){
		return powerOfX;
	}
	
	public void setTrainingData(List<Double> X, List<Double> Y){
		this.X = new ArrayList<Double>(X);
		this.Y = new ArrayList<Double>(Y);
		// Only the first n pairs are used; extra items in the longer list are ignored.
		n = Math.min(X.size(), Y.size());
		
		powX = new ArrayList<Double>();
		for(int i=0; i<n; i++){
			powX.add( Math.pow(X.get(i), powerOfX) );
		}
		
		logY = new ArrayList<Double>();
		for(int i=0; i<n; i++){
			// Y values must be positive: log of zero gives negative infinity and a negative value
			// gives NaN, and either spoils the fit.
			logY.add( Math.log(Y.get(i)) );
		}
	}
	
	public void learn(List<Double> X, List<Double> Y){
		setTrainingData(X, Y);
		learn();
	}
	
	public void learn(){
		L = new LinearRegression();
		L.learn(powX, logY);
		// Example: intercept 0 and slope -2 give a = 1 and b = -2, so with p = 1 predict(1) = e^-2
		// ≈ 0.135.
		a = Math.exp(L.getIntercept());
		b = L.getSlope();
	}
	
	public double predict(double x){
		return a*Math.exp( b * Math.pow(x, powerOfX) );
	}
	
	public List<Double> predict(List<Double> X){
		List<Double> Y = new ArrayList<Double>();
		for(int i=0; i<X.size(); i++) Y.add( predict( X.get(i) ) );
		return Y;
	}
	
	public double getResidual(){
		// predict runs on all of X, but only the first n predictions are compared with Y.
		List<Double> preY = predict(X);
		List<Double> tmp = new ArrayList<Double>();
		for(int i=0; i<n; i++){
			tmp.add( Math.pow(preY.get(i) - Y.get(i), 2) );
		}
		return MyFunc.sum(tmp);
	}
	
	public void optimizePowerOfX(List<Double> powers) throws MyException{
		Double minResidual = null;
		LinearRegression minL = null;
		Double bestPowerOfX = null;
		
		// The bounds are used only to flag a best power that lies on the edge of the candidate
		// grid.
		double minPower = MyFunc.min(powers);
		double maxPower = MyFunc.max(powers);
		
		for(int i=0; i<powers.size(); i++){
			setPowerOfX( powers.get(i) );
			learn();
			double r = getResidual();
			// The strict comparison means that on a tie the earlier candidate wins.
			if( minResidual == null || r < minResidual ){
				minResidual = r;
				minL = L;
				bestPowerOfX = powerOfX;
			}
		}
		powerOfX = bestPowerOfX;
		L = minL;
		a = Math.exp(L.getIntercept());
		b = L.getSlope();
		
		// Thrown after the best fit has been installed, so a caller that catches it still has a
		// usable model.
		if( getPowerOfX() == maxPower || getPowerOfX() == minPower ) throw new MyException("PowerOfX (" + getPowerOfX() + ") might not be good!");
	}
	
	
	//----------------このクラスで積分計算用----------------//
	class Func implements UnivariateRealFunction {
		public double value(double x){
			return predict(x);
		}
	}
	
	public Double integrate(double LowerLimit, double upperLimit) throws MyException{
		Func F = new Func();
		SimpsonIntegrator SI = new SimpsonIntegrator( F );
		try{
			// Any integration failure is rethrown as MyException without its cause.
			return SI.integrate(LowerLimit, upperLimit);
		}catch(Exception e){
			throw new MyException("integration has failed!");
		}
	}
	
	
	public String toString(){
		String S = "a = " + a + ", b = " + b + ", powerOfX = " + powerOfX + "\n";
		S += "X: " + MyFunc.join(" ", X) + "\n";
		S += "Y: " + MyFunc.join(" ", Y) + "\n";
		S += "powX: " + MyFunc.join(" ", powX) + "\n";
		S += "logY: " + MyFunc.join(" ", logY) + "\n";
		return S;
	}
}
