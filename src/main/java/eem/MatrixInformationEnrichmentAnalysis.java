/*
 * Scores each gene set by how concentrated the singular-value spectrum of its expression submatrix
 * is, then rates that score against scores of random gene sets of the same size. For each set,
 * `perform` computes the information content through `getInformationContent`, builds a null
 * distribution from lists drawn by `MyFunc.sample` from all row names, and stores -log10 of a
 * p-value. The p-value comes from a normal approximation, an empirical tail count, or an
 * exponential-regression extrapolation. The mode is chosen by flags that `main` sets before
 * `perform` runs. Results are written to two shared maps keyed by gene set id, and any set that
 * fails gets -1.0 in both.
 */
package eem;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.NotConvergedException;
import no.uib.cipr.matrix.SVD;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.NormalDistributionImpl;

import utility.ExtrapolatePvalueUsingExpRegression;
import utility.MyFunc;
import utility.MyMat;

public class MatrixInformationEnrichmentAnalysis extends AbstractGeneSetAnalysis{

	/**
	 * Expression matrix with genes as rows; `useCovMatrix` replaces it with the row covariance
	 * matrix, so any later submatrix is taken from that matrix.
	 */
	MyMat Exp;
	/**
	 * Holds -log10 p per gene set id, 0 when every null value beats the score, Double.MAX_VALUE
	 * when the transform overflows, and -1.0 on failure.
	 */
	Map<String,Double> Pvalue;
	Map<String,Double> informationContent;
	/**
	 * Number of sampling attempts for the null distribution; it also caps how many NaN null scores
	 * are tolerated.
	 */
	int itrForPvalueCalculation = 1000;
	boolean itrAdjustment = false;
	boolean useExpReg = false;
	boolean gaussian = false;
	/**
	 * Built with no arguments, so it is the standard normal (mean 0, sd 1) used for the z-score
	 * tail in `calculatePvalue2`.
	 */
	NormalDistributionImpl ND = new NormalDistributionImpl();
	boolean useCovMatrix = false;
	boolean useSampleCovMatrix = false;

	/**
	 * Records the row names once, so later replacement of `Exp` by a covariance matrix does not
	 * change the gene pool sampled for null sets.
	 */
	public MatrixInformationEnrichmentAnalysis(MyMat E){
		this.Exp = E;
		allGenes = Exp.getRowNames();
		Pvalue = new HashMap<String,Double>(); 
		informationContent = new HashMap<String,Double>(); 
	}

	public void setItrForPvalueCalculation(int i){
		this.itrForPvalueCalculation = i;
	}

	public void normalizeExpRows() {
		Exp.normalizeRows();
	}

	/**
	 * Must run after `normalizeExpRows` if both are wanted, since the covariance is computed from
	 * the current rows; `main` keeps that order.
	 */
	public void useCovMatrix() {
		Exp = Exp.getCovMatForRow();
		useCovMatrix = true;
	}	
	//use the covariance matrix between the columns of each gene set submatrix
	public void useSampleCovMatrix() {
		useSampleCovMatrix = true;
	}

	/**
	 * Normalised entropy: each positive entry becomes p = d/sum, and -Σ p ln p is divided by
	 * ln(length), so the result lies in [0,1]; non-positive entries are skipped.
	 */
	public static double shannonEntropy(double[] v){
		double e = 0.0;
		double s = 0.0;
		for(int i=0,n=v.length;i<n;i++){
			s += v[i];
		}
		for(double d:v){
			if(d>0){
				double p = d/s;
				e += p*Math.log(p);
			}
		}
		// Example: {1,1} gives p = 0.5 twice, so -(2·0.5·ln 0.5)/ln 2 = 1, and {1,0} gives 0; a
		// one-element array gives 0/0 = NaN.
		return -e/Math.log(v.length);
	}

	//return -log10 of the empirical p-value
	private double calculatePvalue(double score, List<Double> nullDist) {
		
		// Counts null values strictly above the score; a count of zero becomes 1, so the p-value
		// never drops below 1/size (1000 samples give at most 3).
		double p=0;
		
		for(Double d:nullDist){
			if(d>score){
				p++;
			}
		}

		if(p==0) p=1;
		
		p = p/nullDist.size();
		
		return -Math.log10(p);
	}
	
		/**
		 * Fits a normal to the null mean and sd and returns -log10 of the upper tail at the
		 * score's z; a zero sd makes z infinite or NaN, which callers map to Double.MAX_VALUE.
		 */
		private double calculatePvalue2(double score, List<Double> nullDist) throws MathException {
		
		double nullMean = MyFunc.mean(nullDist);
		double nullSd   = MyFunc.sd(nullDist);
		double z = (score-nullMean)/nullSd;
		
		return -Math.log10(1-ND.cumulativeProbability(z));
	}

	/**
	 * Returns 1 minus the normalised entropy of the singular values, so a spectrum dominated by
	 * one value gives near 1 and an even spectrum gives near 0.
	 */
	public double getInformationContent(List<String> geneset) throws NotConvergedException {

		DenseMatrix M;
		
		// With `useCovMatrix` the rows and columns are both the gene set, giving a gene-by-gene
		// covariance block; the sample option instead takes the covariance between columns of the
		// gene rows.
		if(useCovMatrix){
			M = Exp.getSubMatrix(geneset,geneset).getMTJDenseMatrix();	
		}else if(useSampleCovMatrix){
			M = Exp.getSubMatByRow(geneset).getCovMatForCol().getMTJDenseMatrix();	
		}else{
			M = Exp.getSubMatByRow(geneset).getMTJDenseMatrix();
		}
		
		SVD svd = SVD.factorize(M);
		double[] sv = svd.getS();
		double ic = 1 - MatrixInformationEnrichmentAnalysis.shannonEntropy(sv);

		return ic;
	}

	/**
	 * Samples until the null list holds `itrForPvalueCalculation` non-NaN scores and always uses
	 * the normal approximation; here `i` counts only NaN draws.
	 */
	public void perform0() {
		int n = seedGeneSets.size();
		int k=0;
		for(String genesetId:seedGeneSets.keySet()) {
			k++;
			try {
				List<String> geneset = seedGeneSets.get(genesetId);
				
				double infoCont = this.getInformationContent(geneset);
				
				if(Double.isNaN(infoCont)){
					System.err.println(genesetId+"("+k+"/"+n+"):"+" failed! (infoCont is NaN)");
					informationContent.put(genesetId, -1.0);
					Pvalue.put(genesetId,-1.0);
					continue;	
				}
				
				//generate null distribution
				List<Double> nullDist = new ArrayList<Double>();
				
				int i=0;
				double p=0;
				boolean failed=false;
				
				this.informationContent.put(genesetId, infoCont);
				
				while(nullDist.size()<this.itrForPvalueCalculation){

					double nullInfoCont = this.getInformationContent(MyFunc.sample(allGenes,geneset.size()));
					
					if(!Double.isNaN(nullInfoCont)){
						nullDist.add(nullInfoCont);
					}
					else{ 
						i++;
						if(i>this.itrForPvalueCalculation){
							System.err.println(genesetId+"("+k+"/"+n+"):"+" failed! (unable to  generate null samples) ");
							informationContent.put(genesetId, -1.0);
							Pvalue.put(genesetId, -1.0);
							failed=true;
							break;
						}
						continue;
					}
				}
				if(failed){
					continue;
				}

				p = this.calculatePvalue2(infoCont,nullDist);
				
				// An infinite or NaN result, such as from a zero null sd, is stored as
				// Double.MAX_VALUE rather than as a non-finite value.
				if(Double.isInfinite(p) || Double.isNaN(p)){
					p = Double.MAX_VALUE;
				}
				double mean = MyFunc.mean(nullDist);
				double sd   = MyFunc.sd(nullDist);
				
				System.err.println(nullDist);
				System.err.println(genesetId+"("+k+"/"+n+"):"+"\t"+p+"\t"+infoCont+"\t"+mean+"\t"+sd);
				Pvalue.put(genesetId,p);
				
			} 
			
			catch (Exception e) {
				System.err.println(genesetId+"("+k+"/"+n+"):"+" failed!");
				e.printStackTrace();
				informationContent.put(genesetId, -1.0);
				Pvalue.put(genesetId, -1.0);
			}


		}
	}
	
	/**
	 * Follows the same steps as `perform` without its Gaussian shortcut; the comments there on the
	 * staged stopping and final estimate apply here too.
	 */
	public void perform1() {
		int n = seedGeneSets.size();
		int k=0;
		for(String genesetId:seedGeneSets.keySet()) {
			k++;
			try {
				List<String> geneset = seedGeneSets.get(genesetId);
				
				double infoCont = this.getInformationContent(geneset);
				
				if(Double.isNaN(infoCont)){
					System.err.println(genesetId+"("+k+"/"+n+"):"+" failed! (infoCont is NaN)");
					informationContent.put(genesetId, -1.0);
					Pvalue.put(genesetId,-1.0);
					continue;	
				}
				
				//generate null distribution
				List<Double> nullDist = new ArrayList<Double>();
				
				int i=0;
				int j=0;
				
				this.informationContent.put(genesetId, infoCont);
				
				//adjustment
				if(this.itrAdjustment){
					
					boolean b=false;
					int d=1;
					
					double LogItrForPvalueCalculation = Math.log10(this.itrForPvalueCalculation);

					for(int I=1+d;I<LogItrForPvalueCalculation;I++){

						int m = (int) Math.pow(10,I);
						
						while(i<m){

							double nullInfoCont = this.getInformationContent(MyFunc.sample(allGenes,geneset.size()));

							if(!Double.isNaN(nullInfoCont)){
								nullDist.add(nullInfoCont);
							}
							else{ 
								j++;
								if(j>this.itrForPvalueCalculation){
									System.err.println(genesetId+"("+k+"/"+n+"):"+" failed! (unable to  generate null samples) ");
									informationContent.put(genesetId, -1.0);
									Pvalue.put(genesetId, -1.0);
									b=true;
									break;
								}
							}
							i++;
						}

						// i >= m

						if(b){
							break;
						}
						
						// stop early once the p-value estimate is precise enough for the current sample size
						
						double p=0;

						for(Double D:nullDist){
							if(D>infoCont){
								p++;
							}
						}

						if(p==0){
							p=1;
						}

						p = p/nullDist.size();

						if (p==1){
							p=0;
						}else{
							p = -Math.log10(p);
						}

						if(p+d<I){
							Pvalue.put(genesetId,p);
							System.err.println(genesetId+"("+k+"/"+n+"):"+"\t"+p+"\t"+"( based on a null distribution of size " + nullDist.size() +" )");
							b=true;
							break;
						}
						
					}
					if(b){
						continue;
					}
				}
								
				while(true){

					if(i>=this.itrForPvalueCalculation){

						double p=0;

						for(Double d:nullDist){
							if(d>infoCont){
								p++;
							}
						}

						p = p/nullDist.size();

						if(p==0){

							if(this.useExpReg){
								ExtrapolatePvalueUsingExpRegression E = new ExtrapolatePvalueUsingExpRegression(nullDist);

								double upperLimit = MyFunc.mean(nullDist)*50;

								E.setXrange(0.75, 0.95);
								E.setPoweRange(1.0, 3.0);
								E.setUpperLimit(upperLimit);
								E.regress();
								p = E.estimatePvalue(infoCont);

								if(p>1.0/nullDist.size()){
									System.err.println("not good:"+"\t"+p+"\t"+1.0/nullDist.size());
								}
							}
							else{
								p = 1/(double)nullDist.size();
							}
						}
						
						double m = MyFunc.mean(nullDist);
						double sd   = MyFunc.sd(nullDist);
						
						if(p==1){
							p=0;
						}else{
							p = -Math.log10(p);
						}
						
						if(Double.isInfinite(p)){
							p = Double.MAX_VALUE;
						}

						Pvalue.put(genesetId,p);
						System.err.println(genesetId+"("+k+"/"+n+"):"+"\t"+p+"\t"+infoCont+"\t"+m+"\t"+sd);
						
						break;
					}

					double nullInfoCont = this.getInformationContent(MyFunc.sample(allGenes,geneset.size()));

					if(!Double.isNaN(nullInfoCont)){
						nullDist.add(nullInfoCont);
					}
					else{ 
						j++;
						if(j>this.itrForPvalueCalculation){
							System.err.println(genesetId+"("+k+"/"+n+"):"+" failed! (unable to  generate null samples) ");
							informationContent.put(genesetId, -1.0);
							Pvalue.put(genesetId, -1.0);
							break;
						}
					}
					i++;
				}



				
			} 

			catch (Exception e) {
				System.err.println(genesetId+"("+k+"/"+n+"):"+" failed!");
				e.printStackTrace();
				informationContent.put(genesetId, -1.0);
				Pvalue.put(genesetId, -1.0);
			}


		}
	
	}
	/**
	 * Per gene set, runs an optional Gaussian test, then optional staged early stopping, then a
	 * final empirical estimate; the three stages share `nullDist`, `i` and `j`, so each stage
	 * continues from the samples already drawn.
	 */
	@Override
	public void perform() {
		int n = seedGeneSets.size();
		int k=0;
		for(String genesetId:seedGeneSets.keySet()) {
			k++;
			try {
				List<String> geneset = seedGeneSets.get(genesetId);
				
				double infoCont = this.getInformationContent(geneset);
				
				if(Double.isNaN(infoCont)){
					System.err.println(genesetId+"("+k+"/"+n+"):"+" failed! (infoCont is NaN)");
					informationContent.put(genesetId, -1.0);
					Pvalue.put(genesetId,-1.0);
					continue;	
				}
				
				this.informationContent.put(genesetId, infoCont);
				
				//generate null distribution
				List<Double> nullDist = new ArrayList<Double>();
				
				int i=0;
				int j=0;
				
				// Draws a fixed 1000 valid null scores, whatever `itrForPvalueCalculation` is;
				// here `i` counts only successes, so if normality is rejected the later stages
				// start from i = 1000.
				if(this.gaussian){
					
					double shapiroTestCutoff=0.01;
					boolean failed=false;
					
					while(nullDist.size()<1000){
						double nullInfoCont = this.getInformationContent(MyFunc.sample(allGenes,geneset.size()));
						
						if(!Double.isNaN(nullInfoCont)){
							nullDist.add(nullInfoCont);
							i++;
						}
						else{ 
							j++;
							if(j>this.itrForPvalueCalculation){
								System.err.println(genesetId+"("+k+"/"+n+"):"+" failed! (unable to  generate null samples) ");
								informationContent.put(genesetId, -1.0);
								Pvalue.put(genesetId, -1.0);
								failed=true;
								break;
							}
						}
						
					}
					if(failed){
						continue;
					}

					double shapiroP = MyFunc.shapiroTest(nullDist);

					// Normality is accepted when Shapiro p > 0.01; otherwise control falls through
					// and the same null list feeds the empirical estimate.
					if(shapiroP>shapiroTestCutoff){
						double p = this.calculatePvalue2(infoCont,nullDist);
				
						if(Double.isInfinite(p) || Double.isNaN(p)){
							p = Double.MAX_VALUE;
						}
						
						Pvalue.put(genesetId,p);
						System.err.println(genesetId+"("+k+"/"+n+"):"+"\t"+p+"\t"+"( by approximating nulldist as gaussian [shapiro p = "+shapiroP+"])");
						continue;

					}
				}
				
				
				//adjustment
				if(this.itrAdjustment){
					
					// `d` is the margin in -log10 units: a stage stops only when the estimate is
					// more than `d` below the stage exponent.
					boolean b=false;
					int d=1;
					
					double LogItrForPvalueCalculation = Math.log10(this.itrForPvalueCalculation);

					for(int I=1+d;I<LogItrForPvalueCalculation;I++){

						int m = (int) Math.pow(10,I);
						
						// `i` counts attempts, NaN ones included, so a stage can finish with fewer
						// than m stored values.
						while(i<m){

							double nullInfoCont = this.getInformationContent(MyFunc.sample(allGenes,geneset.size()));

							if(!Double.isNaN(nullInfoCont)){
								nullDist.add(nullInfoCont);
							}
							else{ 
								j++;
								if(j>this.itrForPvalueCalculation){
									System.err.println(genesetId+"("+k+"/"+n+"):"+" failed! (unable to  generate null samples) ");
									informationContent.put(genesetId, -1.0);
									Pvalue.put(genesetId, -1.0);
									b=true;
									break;
								}
							}
							i++;
						}

						// i >= m

						if(b){
							break;
						}
						
						// stop early once the p-value estimate is precise enough for the current sample size
						
						double p=0;

						for(Double D:nullDist){
							if(D>infoCont){
								p++;
							}
						}

						if(p==0){
							p=1;
						}

						p = p/nullDist.size();

						if (p==1){
							p=0;
						}else{
							p = -Math.log10(p);
						}

						// Example: 30 of 100 null values above the score give p = 0.3, -log10 =
						// 0.52, and 0.52 + 1 < 2, so sampling stops early; 5 of 100 give 1.3,
						// which is not below 1, so sampling goes on.
						if(p+d<I){
							Pvalue.put(genesetId,p);
							System.err.println(genesetId+"("+k+"/"+n+"):"+"\t"+p+"\t"+"( based on a null distribution of size " + nullDist.size() +" )");
							b=true;
							break;
						}
						
					}
					if(b){
						continue;
					}
				}
								
				// Draws until `i` reaches `itrForPvalueCalculation`, then computes the empirical p
				// once and exits.
				while(true){

					if(i>=this.itrForPvalueCalculation){

						double p=0;

						for(Double d:nullDist){
							if(d>infoCont){
								p++;
							}
						}

						p = p/nullDist.size();

						// No null value exceeded the score, so the raw tail count gives 0. The
						// regression estimate replaces it, or else the floor 1/size (0.001 for
						// 1000 samples).
						if(p==0){

							if(this.useExpReg){
								// Fits the null list with the x range, power range and an upper
								// limit of 50 times the null mean. The "not good" line flags an
								// estimate larger than the 1/size floor.
								ExtrapolatePvalueUsingExpRegression E = new ExtrapolatePvalueUsingExpRegression(nullDist);

								double upperLimit = MyFunc.mean(nullDist)*50;

								E.setXrange(0.75, 0.95);
								E.setPoweRange(1.0, 3.0);
								E.setUpperLimit(upperLimit);
								E.regress();
								p = E.estimatePvalue(infoCont);

								if(p>1.0/nullDist.size()){
									System.err.println("not good:"+"\t"+p+"\t"+1.0/nullDist.size());
								}
							}
							else{
								p = 1/(double)nullDist.size();
							}
						}
						
						double m = MyFunc.mean(nullDist);
						double sd   = MyFunc.sd(nullDist);
						
						// -log10(1) is -0.0, so a p of 1 is set to 0 directly; a p of 0 would give
						// +Infinity, which the next check turns into Double.MAX_VALUE.
						if(p==1){
							p=0;
						}else{
							p = -Math.log10(p);
						}
						
						if(Double.isInfinite(p)){
							p = Double.MAX_VALUE;
						}

						Pvalue.put(genesetId,p);
						System.err.println(genesetId+"("+k+"/"+n+"):"+"\t"+p+"\t"+infoCont+"\t"+m+"\t"+sd);
						
						break;
					}

					// Random gene list of the same size drawn from all row names; a NaN score
					// counts toward `j` but still uses an attempt in `i`.
					double nullInfoCont = this.getInformationContent(MyFunc.sample(allGenes,geneset.size()));

					if(!Double.isNaN(nullInfoCont)){
						nullDist.add(nullInfoCont);
					}
					else{ 
						j++;
						if(j>this.itrForPvalueCalculation){
							System.err.println(genesetId+"("+k+"/"+n+"):"+" failed! (unable to  generate null samples) ");
							informationContent.put(genesetId, -1.0);
							Pvalue.put(genesetId, -1.0);
							break;
						}
					}
					i++;
				}

			} 

			catch (Exception e) {
				System.err.println(genesetId+"("+k+"/"+n+"):"+" failed!");
				e.printStackTrace();
				informationContent.put(genesetId, -1.0);
				Pvalue.put(genesetId, -1.0);
			}


		}
	

	}

	public Map<String,Double> getPvalues(){
		return Pvalue;
	}

	/**
	 * Arguments are an expression matrix file and a GMT gene-set file; any parse error or wrong
	 * argument count prints usage and returns.
	 */
	public static void main(String[] args) throws Exception {

		Options options = new Options();

		options.addOption("i","pitr", true, "itrForPvalueCalculation");
		options.addOption("o","outfile", true, "outFile");
		options.addOption("m","mingeneset", true, "minGeneSetSize");
		options.addOption("M","maxgeneset", true, "maxGeneSetSize");
		options.addOption("c","covmat", false, "useCovMatrix");
		options.addOption("s","smpcovmat", false, "useSampleCovMatrix");
		options.addOption("n","rownorm" , false, "normalizeExpRows");
		options.addOption("I","itrad" , false, "doItrAdjustment");
		options.addOption("e","expreg" , false, "useExpReg");
		options.addOption("G","gaussian" , false, "approximate null dist as gaussian");

		HelpFormatter formatter = new HelpFormatter();
		CommandLineParser parser = new BasicParser();
		CommandLine commandLine;

		try {
			commandLine = parser.parse(options, args);
		} catch (Exception e) {
			formatter.printHelp(MatrixInformationEnrichmentAnalysis.class.getName() + " [options] expfile gmtfile", options);
			return;
		}
		List<String> argList = commandLine.getArgList();
		if (argList.size() != 2) {
			formatter.printHelp(MatrixInformationEnrichmentAnalysis.class.getName() + " [options] expfile gmtfile", options);
			return;
		}
		
		MatrixInformationEnrichmentAnalysis GSA = new MatrixInformationEnrichmentAnalysis(new MyMat(argList.get(0)));
		
		if(commandLine.hasOption("G")){
			GSA.gaussian = true;
		}
		// Row normalisation is applied before the covariance options, so any covariance matrix is
		// built from the normalised rows.
		if(commandLine.hasOption("n")){
			GSA.normalizeExpRows();
		}
		if(commandLine.hasOption("c")){
			GSA.useCovMatrix();
		}
		
		if(commandLine.hasOption("s")){
			GSA.useSampleCovMatrix();
		}
		
		if(commandLine.hasOption("i")){
			GSA.setItrForPvalueCalculation(Integer.valueOf(commandLine.getOptionValue("i")));
		}
		
		// The size limits are set before `setGeneSets` is called with the GMT contents.
		if(commandLine.hasOption("m")){
			GSA.setMinGeneSetSize(Integer.valueOf(commandLine.getOptionValue("m")));
		}
		if(commandLine.hasOption("M")){
			GSA.setMaxGeneSetSize(Integer.valueOf(commandLine.getOptionValue("M")));
		}
		GSA.setGeneSets(MyFunc.readGeneSetFromGmtFile(argList.get(1)));
		if(commandLine.hasOption("I")){
			GSA.itrAdjustment = true;
		}
	
		if(commandLine.hasOption("e")){
			GSA.useExpReg = true;
		}
		
		GSA.perform();
		
		Map<String,Double> Pvalues = GSA.getPvalues();
		
		// Writes one "id<TAB>-log10 p" line per gene set, in the order
		// `sortKeysByDescendingOrderOfValues` returns; failed sets carry -1.0.
		if(commandLine.hasOption("o")){
			PrintWriter os = new PrintWriter(new FileWriter(commandLine.getOptionValue("o")));
			for(String s:MyFunc.sortKeysByDescendingOrderOfValues(Pvalues)){
				os.println(s+"\t"+Pvalues.get(s));
			}
			os.close();
		}else{
			for(String s:MyFunc.sortKeysByDescendingOrderOfValues(Pvalues)){
				System.out.println(s+"\t"+Pvalues.get(s));
			}
			System.out.close();
		}


	}

}
