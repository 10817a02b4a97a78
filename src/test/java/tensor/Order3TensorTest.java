/*
 * Exercises Order3Tensor: reading from text and from one matrix file per slice, getting and
 * setting cells by index or name, slices and mean slices, reordering, statistics, distances
 * between slices, collapsing two orders into columns, filtering by variance, and the viewer.
 * groups fills a 4x4x4 tensor by a formula of each name's position in N1, N2 and N3, and value
 * recomputes it from names, so assertValuesFollowNames checks any reordering cell by cell.
 * ClusteredOrder3TensorTest and VariableDistTest reuse these helpers.
 */
package tensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.DataFormatException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utility.Dist;
import utility.MyMat;

public class Order3TensorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** two groups in each order, x/y, p/q, s/t, interleaved in the names: value = 10 x + 20 p + 40 s + a little */
	public static <T extends Order3Tensor> T groups(T A){
		// The parity of each index picks the group and the small terms keep cells distinct: cell
		// (1, 3, 2), that is y1 q2 s2, is 10 + 20 + 0 + 0.1 + 0.6 + 0.6 = 31.3.
		for(int i=0; i<4; i++) for(int j=0; j<4; j++) for(int k=0; k<4; k++){
			A.set(i, j, k, 10*(i%2) + 20*(j%2) + 40*(k%2) + 0.1*i + 0.2*j + 0.3*k);
		}
		// Returning the argument's own type lets ClusteredOrder3Tensor callers keep the subclass.
		return A;
	}

	public static final List<String> N1 = Arrays.asList("x1", "y1", "x2", "y2"), N2 = Arrays.asList("p1", "q1", "p2", "q2"), N3 = Arrays.asList("s1", "t1", "s2", "t2");

	static double value(String s1, String s2, String s3){
		// Positions come from the original name lists, not the tensor's current order, so the
		// expected value stays right after any reordering.
		int i = N1.indexOf(s1), j = N2.indexOf(s2), k = N3.indexOf(s3);
		return 10*(i%2) + 20*(j%2) + 40*(k%2) + 0.1*i + 0.2*j + 0.3*k;
	}

	/** the names of T are the original ones, reordered, and each value follows its names */
	public static void assertValuesFollowNames(Order3Tensor T){
		for(String s1 : T.getName1()) for(String s2 : T.getName2()) for(String s3 : T.getName3()){
			assertEquals(value(s1, s2, s3), T.get(s1, s2, s3), 1e-9);
		}
	}

	@Test
	public void printedTensorReadsBack() throws Exception {
		Order3Tensor T = groups(new Order3Tensor(N1, N2, N3));
		File f = tmp.newFile();
		Files.writeString(f.toPath(), T.toString());
		// Order-3 names come back in file order while the order-1 names come back sorted.
		Order3Tensor R = new Order3Tensor(f.getPath());
		assertEquals(N3, R.getName3());
		assertEquals(4, R.getDimOfOrder1());
		assertValuesFollowNames(R);
		//the names come back sorted
		assertEquals(Arrays.asList("x1", "x2", "y1", "y2"), R.getName1());
		// The header names two order-2 columns but row x1 holds one value, so the read must throw
		// DataFormatException.
		Files.writeString(f.toPath(), ">s1\tp1\tq1\nx1\t1\n");
		try{
			new Order3Tensor(f.getPath());
			throw new AssertionError("a short row was read");
		}catch(DataFormatException e){
		}
	}

	@Test
	public void readsOneMatrixFilePerSlice() throws Exception {
		Order3Tensor T = groups(new Order3Tensor(N1, N2, N3));
		File a = new File(tmp.getRoot(), "s1.txt"), b = new File(tmp.getRoot(), "t1.tsv");
		Files.writeString(a.toPath(), T.getOrder3Slice("s1").toString());
		// The second file has an extra column p9 found only there; the read tensor must keep just
		// the four order-2 names.
		Files.writeString(b.toPath(), T.getOrder3Slice("t1").bindCol(new MyMat(N1, Arrays.asList("p9"))).toString());
		Order3Tensor R = Order3Tensor.readOrder3TensorFromTxet(Arrays.asList(a.getPath(), b.getPath()));
		assertEquals(Arrays.asList("s1", "t1"), R.getName3());
		assertEquals(4, R.getDimOfOrder2());
		assertValuesFollowNames(R);
	}

	@Test
	public void slicesReorderingAndStatistics() {
		Order3Tensor T = groups(new Order3Tensor(N1, N2, N3));
		// One cell read three ways; an order-1 slice is indexed by (order 2, order 3), an order-2
		// slice by (order 3, order 1) and here picked by index 3, which is q2, and an order-3
		// slice by (order 1, order 2).
		assertEquals(value("y1", "q2", "s2"), T.getOrder1Slice("y1").get("q2", "s2"), 1e-9);
		assertEquals(value("y1", "q2", "s2"), T.getOrder2Slice(3).get("s2", "y1"), 1e-9);
		assertEquals(value("y1", "q2", "s2"), T.getOrder3Slice("s2").get("y1", "q2"), 1e-9);
		T.set("x2", "p1", "t2", -5);
		// Name and index address the same cell: x2, p1 and t2 are positions 2, 0 and 3.
		assertEquals(-5, T.get(2, 0, 3), 0);
		assertEquals(-5, T.min(), 0);
		// The cell is restored before max is checked, so the max is y2 q2 t2: 10 + 20 + 40 + 0.3 +
		// 0.6 + 0.9 = 71.8.
		T.set(2, 0, 3, value("x2", "p1", "t2"));
		assertEquals(value("y2", "q2", "t2"), T.max(), 1e-9);
		assertEquals((value("x1", "p1", "s1") + value("x1", "p1", "t1"))/2, T.getOrder3MeanSlice(Arrays.asList("s1", "t1")).get("x1", "p1"), 1e-9);
		assertEquals((value("x1", "p2", "s1") + value("y1", "p2", "s1"))/2, T.getOrder1MeanSlice(Arrays.asList("x1", "y1")).get("p2", "s1"), 1e-9);
		assertEquals((value("x1", "p1", "t1") + value("x1", "q1", "t1"))/2, T.getOrder2MeanSlice(Arrays.asList("p1", "q1")).get("t1", "x1"), 1e-9);

		// The unknown name nope is dropped and the repeated y2 kept once, so order 1 becomes y2,
		// x1.
		T.reorderOrder1(Arrays.asList("y2", "x1", "nope", "y2"));
		// The out-of-range index 9 is dropped, leaving q2 and p1.
		T.reorderOrder2(Arrays.asList(3, 0, 9));
		T.reorderOrder3(Arrays.asList("t2", "s1", "t1"));
		assertEquals(Arrays.asList("y2", "x1"), T.getName1());
		assertEquals(Arrays.asList("q2", "p1"), T.getName2());
		assertEquals(Arrays.asList("t2", "s1", "t1"), T.getName3());
		assertValuesFollowNames(T);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try{
			T.printDimension();
			T.printStatistics();
		}finally{
			System.setOut(stdout);
		}
		// printDimension prints the sizes after reordering, 2, 2 and 3, then printStatistics
		// starts with the mean.
		assertTrue(out.toString().startsWith("order1:\t2\norder2:\t2\norder3:\t3\nmean:\t"));
		assertTrue(out.toString().contains("max:\t" + T.max() + "\nmin:\t" + T.min()));
	}

	@Test
	public void distancesCollapsingAndFiltering() {
		Order3Tensor T = groups(new Order3Tensor(N1, N2, N3));
		Dist D = Order3Tensor.getDistBetweenOrder1Slices(T);
		//x1 and y1 differ by 10.1 in each of the 16 cells
		assertEquals(10.1*4, D.get("x1", "y1"), 1e-9);
		assertEquals(D.get("y1", "x1"), D.get("x1", "y1"), 0);
		// p1 and p2 differ by 0.2 x 2 = 0.4 per cell, giving 1.6; s1 and t1 differ by 40.3 per
		// cell, giving 161.2.
		assertEquals(0.4*4, Order3Tensor.getDistBetweenSlices(T, 2).get("p1", "p2"), 1e-9);
		assertEquals(40.3*4, Order3Tensor.getDistBetweenOrder3Slices(T).get("s1", "t1"), 1e-9);

		MyMat C = Order3Tensor.collapseOrder2and3(T);
		assertEquals(N1, C.getRowNames());
		assertEquals(16, C.getColNames().size());
		// Columns are an order-2 name followed by an order-3 position, order 2 varying fastest:
		// column 1 is q1 with s1, and q21 is q2 with t1.
		assertEquals("q10", C.getColNames().get(1));
		assertEquals(value("y1", "q2", "t1"), C.get("y1", "q21"), 1e-9);
		assertEquals(16, Order3Tensor.collapseOrder3and1(T).getColNames().size());
		assertEquals(16, Order3Tensor.collapseOrder1and2(T).getColNames().size());

		// Two planted extremes make x1 and y2 the rows of largest variance; 0.5 must keep just
		// those two names and 1 must leave one order-3 slice.
		T.set("x1", "p1", "s1", 1000);
		T.set("y2", "q2", "t2", -1000);
		T.filterOrder1ByVariance(0.5);
		T.filterOrder3ByVariance(1);
		assertEquals(new HashSet<String>(Arrays.asList("x1", "y2")), new HashSet<String>(T.getName1()));
		assertEquals(1, T.getDimOfOrder3());
	}

	@Test
	public void viewerPaintsTheValues() {
		Order3Tensor T = groups(new Order3Tensor(N1, N2, N3));
		Order3TensorViewer V = T.getViewer();
		// The panel is never laid out in a frame, so it is sized by hand before painting into an
		// image.
		V.setSize(V.getPreferredSize());
		BufferedImage image = new BufferedImage(V.getWidth(), V.getHeight(), BufferedImage.TYPE_INT_RGB);
		V.paint(image.getGraphics());
		//the min, x1 p1 s1, at the top left of the first slice; the max, y2 q2 t2, at the bottom right of the last
		assertEquals(Color.BLUE.getRGB(), image.getRGB(25, 25));
		// The width is 20 + 4 x (48 + 20) = 292, so x 267 and y 63 fall in row 3, column 3 of the
		// last slice, t2: y2 q2 t2 is the max, pure red.
		assertEquals(Color.RED.getRGB(), image.getRGB(V.getWidth() - 25, 20 + 4*12 - 5));
	}
}
