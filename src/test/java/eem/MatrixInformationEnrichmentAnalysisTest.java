/*
 * Runs MatrixInformationEnrichmentAnalysis end to end on a synthetic expression matrix and a
 * three-set GMT text, and once through its library calls. run writes both texts to temporary
 * files, puts -o and the two paths after the given options, calls main, and returns the lines of
 * the output file; it can also capture standard error, where the progress lines go. value picks
 * one set's score out of those tab-separated lines. Each test then checks how one option changes a
 * score, the rows listed or the stderr text.
 */
package eem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utility.MyMat;

public class MatrixInformationEnrichmentAnalysisTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each line is a set name, a description, then its genes; the ABSENT names are not rows of the
	 * matrix, so COEX has 20 genes in the matrix out of 22 and SMALL has 3 out of 6.
	 */
	static final String GMT =
		"COEX\tco-expressed\t" + genes(0, 20) + "\tABSENT1\tABSENT2\n"
		+ "UNREL\tunrelated\t" + genes(100, 125) + "\n"
		+ "SMALL\tsmall\tg200\tg201\tg202\tABSENT3\tABSENT4\tABSENT5\n";

	/**
	 * to is exclusive: genes(0, 20) gives g0 through g19.
	 */
	static String genes(int from, int to){
		List<String> g = new ArrayList<String>();
		for(int i=from; i<to; i++) g.add("g" + i);
		return String.join("\t", g);
	}

	/**
	 * 300 genes by 30 samples of noise, but: g0-g19 follow one factor (COEX); g100-g124 are mutually orthogonal
	 * rows of equal norm, so all singular values of UNREL are equal (no information); with offsets, g0-g9 are
	 * instead a constant of their own plus small noise.
	 */
	static String matrix(boolean offsets){
		// A fixed seed makes the matrix the same on every run, which the exact expected scores
		// below rely on.
		Random r = new Random(11);
		double[] f = new double[30];
		// The shared factor takes the first 30 draws, one per sample, before any cell noise.
		for(int j=0; j<30; j++) f[j] = r.nextGaussian();
		StringBuilder S = new StringBuilder("gene");
		for(int j=0; j<30; j++) S.append("\tS" + j);
		for(int i=0; i<300; i++){
			S.append("\ng" + i);
			for(int j=0; j<30; j++){
				double v = r.nextGaussian();
				// The noise on the line above is drawn for every cell, even cells it overwrites,
				// so both modes read the random stream at the same points. With offsets, g3 is 5
				// plus a tenth of a draw. Rows g100 to g124 become unit vectors: g100 is 1 in S0
				// only, g124 is 1 in S24 only.
				if(offsets && i < 10) v = 2 + i + 0.1*v;
				else if(!offsets && i < 20) v = f[j] + 0.5*v;
				else if(i >= 100 && i < 125) v = (j == i-100)? 1 : 0;
				S.append("\t" + v);
			}
		}
		return S + "\n";
	}

	/** runs main with the options, on the matrix and the GMT, and returns what it wrote to -o FILE; err gets standard error */
	List<String> run(String exp, String gmt, ByteArrayOutputStream err, String... options) throws Exception {
		// Three new temporary files: the matrix, the GMT and the output that -o names.
		File expFile = tmp.newFile(), gmtFile = tmp.newFile(), out = tmp.newFile();
		Files.writeString(expFile.toPath(), exp);
		Files.writeString(gmtFile.toPath(), gmt);
		List<String> args = new ArrayList<String>(Arrays.asList(options));
		// Options come first and the two input paths last, as the usage line "[options] expfile
		// gmtfile" expects.
		args.addAll(Arrays.asList("-o", out.getPath(), expFile.getPath(), gmtFile.getPath()));
		PrintStream stderr = System.err;
		// Standard error is redirected only when a buffer is given; autoflush puts each write into
		// the buffer before the test reads it.
		if(err != null) System.setErr(new PrintStream(err, true));
		try{
			MatrixInformationEnrichmentAnalysis.main(args.toArray(new String[0]));
		}finally{
			// Restoring in finally keeps a failing main from leaving System.err redirected for the
			// tests that follow.
			System.setErr(stderr);
		}
		return Files.readAllLines(out.toPath());
	}

	static double value(List<String> lines, String id){
		// Matching the id plus a tab stops an id from matching a longer id that starts with it;
		// column 2 holds the score.
		for(String l : lines) if(l.startsWith(id + "\t")) return Double.valueOf(l.split("\t")[1]);
		throw new AssertionError(id + " is not in " + lines);
	}

	@Test
	public void coexpressedSetIsListedFirstWithTheLargestValue() throws Exception {
		// With -i 100 the expected COEX score 2.0 equals log10(100).
		List<String> lines = run(matrix(false), GMT, null, "-i", "100");
		// COEX must be the first line, and with all three sets passing the default limits there is
		// one line per set.
		assertEquals("COEX\t2.0", lines.get(0));
		assertEquals(3, lines.size());
		// UNREL's equal singular values give a score of 0.
		assertEquals(0.0, value(lines, "UNREL"), 1e-9);
	}

	@Test
	public void sizeLimitsCountOnlyTheGenesInTheMatrix() throws Exception {
		// The limits are checked on genes present in the matrix: COEX has 20, inside 4 to 20 (its
		// 22 listed names would fail), SMALL has 3, below 4, and UNREL has 25, above 20, so only
		// COEX is written.
		List<String> lines = run(matrix(false), GMT, null, "-i", "10", "-m", "4", "-M", "20");
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).startsWith("COEX\t"));
	}

	@Test
	public void offsetGenesScoreAsInformativeOnlyWithoutCentring() throws Exception {
		String gmt = "OFFSET\tconstant rows\t" + genes(0, 10) + "\n";
		// Without options the constant-offset rows score 3.0; with -n or with -c the score has to
		// drop below that.
		assertEquals(3.0, value(run(matrix(true), gmt, null), "OFFSET"), 1e-9);
		assertTrue(value(run(matrix(true), gmt, null, "-n"), "OFFSET") < 3);
		assertTrue(value(run(matrix(true), gmt, null, "-c"), "OFFSET") < 3);
	}

	@Test
	public void sampleCovarianceRemovesTheSharedFactor() throws Exception {
		// With -s the score of the factor-driven set has to drop below 3.
		assertTrue(value(run(matrix(false), GMT, null, "-s"), "COEX") < 3);
	}

	@Test
	public void iterationAdjustmentStopsEarlyForAnUninformativeSet() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		String gmt = "UNREL\tunrelated\t" + genes(100, 125) + "\n";
		// Even with 10000 iterations asked, -I is expected to stop UNREL's null at 100 samples, as
		// the stderr line shows; (1/1) is the first of one set.
		assertEquals(0.0, value(run(matrix(false), gmt, err, "-I", "-i", "10000"), "UNREL"), 1e-9);
		assertTrue(err.toString().contains("UNREL(1/1):\t0.0\t( based on a null distribution of size 100 )"));
	}

	@Test
	public void expRegressionExtrapolatesBeyondTheNullSamples() throws Exception {
		String gmt = "COEX\tco-expressed\t" + genes(0, 20) + "\n";
		// Without -e, 200 iterations would give log10(200); the -e score must be positive, below
		// 1e6 and not equal to that value.
		double v = value(run(matrix(false), gmt, null, "-e", "-i", "200"), "COEX");
		assertTrue(v + " is not an extrapolated value", v > 0 && v < 1e6 && Math.abs(v - Math.log10(200)) > 1e-9);
	}

	@Test
	public void gaussianApproximationOfARandomNull() throws Exception {
		// 100 genes by 40 samples of pure Gaussian noise, seed 5.
		Random r = new Random(5);
		StringBuilder exp = new StringBuilder("gene");
		for(int j=0; j<40; j++) exp.append("\tS" + j);
		for(int i=0; i<100; i++){
			exp.append("\ng" + i);
			for(int j=0; j<40; j++) exp.append("\t" + r.nextGaussian());
		}
		//the null of one set passes the Shapiro-Wilk test in most runs; of three, in one at least
		String gmt = "A\ta\t" + genes(0, 40) + "\nB\tb\t" + genes(30, 70) + "\nC\tc\t" + genes(60, 100) + "\n";
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// -G still writes all three sets, and stderr must name the Gaussian approximation for at
		// least one of them.
		assertEquals(3, run(exp + "\n", gmt, err, "-G").size());
		assertTrue(err.toString().contains("( by approximating nulldist as gaussian [shapiro p = "));
	}

	@Test
	public void libraryCallsScoreTheGeneSets() throws Exception {
		File f = tmp.newFile();
		Files.writeString(f.toPath(), matrix(false));
		MatrixInformationEnrichmentAnalysis GSA = new MatrixInformationEnrichmentAnalysis(new MyMat(f.getPath()));
		// The library takes the sets as a map from name to gene list instead of a GMT file.
		GSA.setGeneSets(Map.of("COEX", Arrays.asList(genes(0, 20).split("\t")), "UNREL", Arrays.asList(genes(100, 125).split("\t"))));
		GSA.setItrForPvalueCalculation(100);
		// perform1 with 100 iterations gives the same 2.0 and 0.0 as the command line with -i 100.
		GSA.perform1();
		assertEquals(2.0, GSA.getPvalues().get("COEX"), 1e-9);
		assertEquals(0.0, GSA.getPvalues().get("UNREL"), 1e-9);
		//perform0: the normal tail of the z-score
		GSA.perform0();
		assertTrue(GSA.getPvalues().get("COEX") > 10);
		assertEquals(0.0, GSA.getPvalues().get("UNREL"), 1e-3);
	}

	@Test
	public void wrongArgumentsPrintTheUsage() throws Exception {
		PrintStream stdout = System.out;
		// One path only, no arguments, and an unknown option -x.
		for(String[] args : new String[][]{ {"only.tsv"}, {}, {"-x", "a", "b"} }){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			System.setOut(new PrintStream(out, true));
			try{
				MatrixInformationEnrichmentAnalysis.main(args);
			}finally{
				System.setOut(stdout);
			}
			// The usage text goes to standard out and no exception text is printed, for each of
			// the three argument lists.
			assertTrue(out.toString().startsWith("usage: eem.MatrixInformationEnrichmentAnalysis [options] expfile gmtfile"));
			assertTrue(out.toString().contains("-G,--gaussian"));
			assertFalse(out.toString().contains("Exception"));
		}
	}
}
