/*
 * Estimates a tail p-value from a null distribution. It fits ExpRegression to kernel density
 * estimates on a grid between two percentiles, choosing the best power in a range. It then
 * integrates the fitted curve from the test statistic up to an upper limit.
 */
package utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 指数回帰によりp値を見積もる．分布の密度関数に対して，X軸の範囲（minPercentile ～ maxPercentile）を設定し，
 * そこに当てはまるようにslopeとinterceptをうまく設定して，指数回帰の構築をし，密度関数を求める．
 * このとき，密度はカーネル密度推定（MyFuncクラスのDensity）より求める．
 * そして，検定統計量からupperLimitまで回帰した密度関数を定積分した値で，p値を見積もる．
 * 
 */
public class ExtrapolatePvalueUsingExpRegression {
	List<Double> nullDist;
	
	double minPercentile = 0.7;
	double maxPercentile = 0.9;
	
	double minPower = 1.0;
	double maxPower = 3.0;
	
	MyFunc.Density D;
	ExpRegression ER;
	
	double upperLimit;
	
	public ExtrapolatePvalueUsingExpRegression(List<Double> nullDist){
		this.nullDist = nullDist;
		// By default the upper limit is 50 times the mean of the null distribution.
		upperLimit = MyFunc.mean(nullDist) * 50.0;
	}
	
	//minPercentile，maxPercentile（min<max）を設定する．デフォルトを変更したいときに必要
	public void setXrange(double min, double max){
		minPercentile = min;
		maxPercentile = max;
	}
	
	//指数回帰の指数乗の範囲（指数部分はcなので，そのcを変化させて，範囲を調べる）．デフォルトを変更したいときに必要．
	public void setPoweRange(double min, double max){
		minPower = min;
		maxPower = max;
	}
	
	//定積分の上限を設定
	public void setUpperLimit(double d){
		upperLimit = d;
	}
	
	//回帰
	public void regress(){
		D = new MyFunc.Density(nullDist);
		
		double minX = MyFunc.percentile(nullDist, minPercentile);
		double maxX = MyFunc.percentile(nullDist, maxPercentile);
		// The range is split into 500 steps, giving about 501 grid points; accumulated floating
		// error can drop the last point.
		double d = (maxX - minX)/500.0;
		if(d == 0) throw new MyException("the null distribution has no width between its percentiles " + minPercentile + " and " + maxPercentile + "!");
		
		List<Double> X = new ArrayList<Double>();
		for(double x = minX; x <= maxX; x += d) X.add(x);
		// The densities must be positive, because ExpRegression takes their logarithm.
		List<Double> Y = D.estimate(X);
		
		ER = new ExpRegression();
		ER.setTrainingData(X, Y);
		
		List<Double> powers = new ArrayList<Double>();
		// With the defaults this gives about 21 powers, 1.0 to 3.0 in steps of 0.1; accumulated
		// error can leave out 3.0.
		for(double p = minPower; p <= maxPower; p += 0.1) powers.add(p);
		try {
			ER.optimizePowerOfX(powers);
		} catch (MyException e) {
			// An edge-of-grid warning is only printed, and the fitted model is kept.
			e.printStackTrace();
		}
	}
	
	//teststatisticからp値を見積もる（定積分の計算）
	public double estimatePvalue(double d){
		// regress must be called first; before that ER is null.
		return ER.integrate(d, upperLimit);
	}
}
