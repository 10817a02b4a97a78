/*
 * static numeric and text helpers: summary statistics, percentiles, a normality test, distances,
 * gene set file reading and a kernel density estimate. sd builds on mean, and Density builds on sd
 * and percentile.
 */
package utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.jdistlib.disttest.NormalityTest;

/**
 * static helpers
 */
public class MyFunc {

	public static double sum(List<Double> v){
		double s = 0;
		for(Double d : v) s += d;
		return s;
	}

	public static double mean(List<Double> v){
		// an empty list gives 0/0, which is NaN.
		return sum(v)/v.size();
	}

	//sample standard deviation
	public static double sd(List<Double> v){
		double m = mean(v), s = 0;
		for(Double d : v) s += (d-m)*(d-m);
		// divides by size minus 1 for the sample estimate, so a single value gives NaN.
		return Math.sqrt(s/(v.size()-1));
	}

	public static double max(List<Double> v){
		return Collections.max(v);
	}

	public static double min(List<Double> v){
		return Collections.min(v);
	}

	//k distinct elements drawn at random
	public static List<String> sample(List<String> from, int k){
		List<String> tmp = new ArrayList<String>(from);
		Collections.shuffle(tmp);
		// copies the shuffled sublist so the result shares nothing with tmp; k above the list size
		// throws IndexOutOfBoundsException.
		return new ArrayList<String>(tmp.subList(0, k));
	}

	//one gene set a line: name, description, then its genes, tab-separated
	public static Map<String,List<String>> readGeneSetFromGmtFile(String infile) throws IOException {
		Map<String,List<String>> geneSets = new HashMap<String,List<String>>();
		BufferedReader inputStream = new BufferedReader(new FileReader(infile));
		String line;
		while((line = inputStream.readLine()) != null){
			String[] str = line.split("\t");
			List<String> genes = new ArrayList<String>();
			// starts at 2 to skip the name and description cells, and empty cells are dropped.
			for(int i=2; i<str.length; i++){
				if(!str[i].isEmpty()) genes.add(str[i]);
			}
			// a set name repeated on a later line replaces the earlier genes.
			geneSets.put(str[0], genes);
		}
		inputStream.close();
		return geneSets;
	}

	public static List<String> sortKeysByDescendingOrderOfValues(final Map<String,Double> map){
		List<String> keys = new ArrayList<String>(map.keySet());
		// compares b against a, so the key with the largest value comes first.
		Collections.sort(keys, (a, b) -> Double.compare(map.get(b), map.get(a)));
		return keys;
	}

	//p is a fraction between 0 and 1; linear interpolation between the order statistics
	public static double percentile(List<Double> v, double p){
		List<Double> tmp = new ArrayList<Double>(v);
		Collections.sort(tmp);
		// e.g. values 1, 2, 3, 4 and p 0.5: h is 1.5 and i is 1, giving 2 + 0.5*(3-2) = 2.5.
		double h = p*(tmp.size()-1);
		int i = (int)Math.floor(h);
		// p of 1 puts i on the last index, which has no next value, so the maximum is returned.
		if(i+1 >= tmp.size()) return tmp.get(tmp.size()-1);
		return tmp.get(i) + (h-i)*(tmp.get(i+1)-tmp.get(i));
	}

	//p-value of the Shapiro-Wilk test of normality
	public static double shapiroTest(List<Double> v){
		List<Double> tmp = new ArrayList<Double>(v);
		Collections.sort(tmp);
		double[] x = new double[tmp.size()];
		for(int i=0; i<x.length; i++) x[i] = tmp.get(i);
		// the statistic is computed on a sorted copy, and the p-value also takes the sample size.
		return NormalityTest.shapiro_wilk_pvalue(NormalityTest.shapiro_wilk_statistic(x), x.length);
	}

	public static String join(String sep, Collection<?> v){
		StringBuffer S = new StringBuffer();
		for(Object o : v){
			if(S.length() > 0) S.append(sep);
			S.append(o);
		}
		return S.toString();
	}

	public static double euclideanDist(List<Double> x, List<Double> y){
		double s = 0;
		// loops over x's length, so y must be at least as long and any extra elements of y are
		// ignored.
		for(int i=0; i<x.size(); i++) s += (x.get(i)-y.get(i))*(x.get(i)-y.get(i));
		return Math.sqrt(s);
	}

	/**
	 * Gaussian kernel density estimate, with the bandwidth of Silverman's rule of thumb
	 */
	public static class Density {
		private List<Double> data;
		private double bandwidth;

		public Density(List<Double> data){
			// keeps the caller's list, so later changes to it affect estimate but not the
			// bandwidth already fixed here.
			this.data = data;
			double iqr = percentile(data, 0.75) - percentile(data, 0.25);
			// the scale is the smaller of sd and IQR/1.34; when the IQR is 0 that minimum is not
			// positive, so sd alone is used.
			double s = Math.min(sd(data), iqr/1.34);
			if(s <= 0) s = sd(data);
			// e.g. 32 values: 32^-0.2 is 0.5, so the bandwidth is 0.45 times s.
			bandwidth = 0.9*s*Math.pow(data.size(), -0.2);
		}

		public List<Double> estimate(List<Double> x){
			List<Double> y = new ArrayList<Double>();
			for(Double X : x){
				double s = 0;
				for(Double d : data){
					double u = (X-d)/bandwidth;
					s += Math.exp(-u*u/2);
				}
				// sums a standard normal kernel centred on each data point and scales by 1/(n h
				// sqrt(2 pi)), so the estimate integrates to 1.
				y.add(s/(data.size()*bandwidth*Math.sqrt(2*Math.PI)));
			}
			return y;
		}
	}
}
