/*
 * Checks that ClusteredOrder3Tensor reorders the names of each order by hierarchical clustering
 * while every value stays with its names. The tensor comes from Order3TensorTest.groups, whose
 * names interleave two groups per order, so only a correct clustering puts both members of a group
 * side by side. Further tests cover skipping one order, copying a clustering to another order,
 * supplying one, the binary round trip and reading one matrix file per slice.
 */
package tensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tensor.Order3TensorTest.N1;
import static tensor.Order3TensorTest.N2;
import static tensor.Order3TensorTest.N3;
import static tensor.Order3TensorTest.assertValuesFollowNames;
import static tensor.Order3TensorTest.groups;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utility.HierarchicalClustering;
import utility.HierarchicalClustering.ClusterDistFuncType;

public class ClusteredOrder3TensorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the first two names share their group letter, and so do the last two */
	static void assertGroupsStandTogether(List<String> names){
		// The names as given alternate groups (x1, y1, x2, y2), so an unclustered order fails
		// these checks.
		assertEquals(4, names.size());
		assertEquals(names.get(0).charAt(0), names.get(1).charAt(0));
		assertEquals(names.get(2).charAt(0), names.get(3).charAt(0));
	}

	static void assertClustered(ClusteredOrder3Tensor T){
		assertGroupsStandTogether(T.getName1());
		assertGroupsStandTogether(T.getName2());
		assertGroupsStandTogether(T.getName3());
		assertValuesFollowNames(T);
	}

	@Test
	public void averageLinkageClusteringOfEachOrder() {
		// Gaps between groups of 10, 20 or 40 far exceed the within-group steps of 0.1 to 0.3, so
		// average linkage and Ward should both split by group.
		ClusteredOrder3Tensor T = groups(new ClusteredOrder3Tensor(N1, N2, N3));
		T.performClustering();
		assertClustered(T);
		assertTrue(T.isOrder1Clustered() && T.isOrder2Clustered() && T.isOrder3Clustered());
	}

	@Test
	public void wardClusteringOfEachOrder() {
		ClusteredOrder3Tensor T = groups(new ClusteredOrder3Tensor(N1, N2, N3));
		T.setClusterDistFunc(ClusterDistFuncType.WARD);
		T.performClustering();
		assertClustered(T);
	}

	@Test
	public void suppressedOrderIsLeftAsItWas() {
		ClusteredOrder3Tensor T = groups(new ClusteredOrder3Tensor(N1, N2, N3));
		// The method name is used as it is spelled.
		T.supressOrder2Clustering();
		T.performClustering();
		// The skipped order keeps the names in their given order.
		assertEquals(N2, T.getName2());
		assertTrue(!T.isOrder2Clustered());
		assertGroupsStandTogether(T.getName1());
		assertValuesFollowNames(T);
	}

	@Test
	public void givenClusteringReordersAnOrder() {
		// Orders 1 and 2 share the names N1, which copyClustering(1, 2) needs; only order 1 is
		// clustered here.
		ClusteredOrder3Tensor C = groups(new ClusteredOrder3Tensor(N1, N1, N3));
		C.supressOrder2Clustering();
		C.supressOrder3Clustering();
		C.performClustering();
		C.copyClustering(1, 2);
		// After the copy, order 2 is in order 1's clustered order.
		assertEquals(C.getName1(), C.getName2());
		assertGroupsStandTogether(C.getName2());

		ClusteredOrder3Tensor T = groups(new ClusteredOrder3Tensor(N1, N2, N3));
		// The clustering is built from distances between order-3 slices and performed before it is
		// handed over; only order 3 is reordered, so order 1 keeps N1.
		HierarchicalClustering H = new HierarchicalClustering(Order3Tensor.getDistBetweenOrder3Slices(T));
		H.perform();
		T.setOrder3Clustering(H);
		assertGroupsStandTogether(T.getName3());
		assertEquals(N1, T.getName1());
		assertValuesFollowNames(T);
	}

	@Test
	public void binaryCopyKeepsNamesValuesAndClusterings() throws Exception {
		ClusteredOrder3Tensor T = groups(new ClusteredOrder3Tensor(N1, N2, N3));
		T.performClustering();
		File f = tmp.newFile();
		T.printAsBinary(f.getPath());
		ClusteredOrder3Tensor R = ClusteredOrder3Tensor.readFromBinary(f.getPath());
		// toString carries the names in their current order and every value.
		assertEquals(T.toString(), R.toString());
		assertEquals(T.getOrder1Clustering().getSortedTerminalNodes(), R.getOrder1Clustering().getSortedTerminalNodes());
		// The copy constructor of the reloaded tensor must still yield an order-3 clustering whose
		// leaves are T's order-3 names.
		assertEquals(T.getName3(), new ClusteredOrder3Tensor(R).getOrder3Clustering().getSortedTerminalNodes());
	}

	@Test
	public void readsOneMatrixFilePerSlice() throws Exception {
		ClusteredOrder3Tensor T = groups(new ClusteredOrder3Tensor(N1, N2, N3));
		// The file names, minus extensions, become the order-3 names, in list order rather than
		// sorted.
		File a = new File(tmp.getRoot(), "t1.txt"), b = new File(tmp.getRoot(), "s2.txt");
		Files.writeString(a.toPath(), T.getOrder3Slice("t1").toString());
		Files.writeString(b.toPath(), T.getOrder3Slice("s2").toString());
		ClusteredOrder3Tensor R = ClusteredOrder3Tensor.readClusteredOrder3TensorFromTxet(Arrays.asList(a.getPath(), b.getPath()));
		assertEquals(Arrays.asList("t1", "s2"), R.getName3());
		// The second order-1 group is spread across the two slices, yet clustering must still put
		// x1 by x2.
		R.performClustering();
		assertGroupsStandTogether(R.getName1());
		assertValuesFollowNames(R);
	}
}
