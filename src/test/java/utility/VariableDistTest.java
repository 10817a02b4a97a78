/*
 * Builds a VariableDist from the order-1 slice distances of the grouped tensor in
 * Order3TensorTest, then checks symmetric lookup, sub-distances, removing and adding names, and
 * printing one line per pair to a file and twice to standard out.
 */
package utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tensor.Order3Tensor;
import tensor.Order3TensorTest;

public class VariableDistTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void distancesBetweenTensorSlices() throws Exception {
		Order3Tensor T = Order3TensorTest.groups(new Order3Tensor(Order3TensorTest.N1, Order3TensorTest.N2, Order3TensorTest.N3));
		VariableDist V = new VariableDist(Order3Tensor.getDistBetweenOrder1Slices(T));
		// 40.4 is the distance from getDistBetweenOrder1Slices, read the same in either name
		// order; x1 and x2 differ by 0.2 per cell, giving 0.2 x 4 = 0.8, and a name to itself is
		// 0.
		assertEquals(40.4, V.get("x1", "y1"), 1e-9);
		assertEquals(40.4, V.get("y1", "x1"), 1e-9);
		assertEquals(0.8, V.get("x2", "x1"), 1e-9);
		assertEquals(0, V.get("x2", "x2"), 0);

		VariableDist S = V.getSubVariableDist(Arrays.asList("y2", "x1"));
		// Only the set of names is checked, not their order.
		assertEquals(new HashSet<String>(Arrays.asList("x1", "y2")), new HashSet<String>(S.getNames()));
		assertEquals(V.get("x1", "y2"), S.get("y2", "x1"), 0);

		V.remove("y1");
		assertFalse(V.containsName("y1"));
		// The map's entry for gone, not a name here, is not read back; the x1 entry is readable
		// from either side.
		V.add("z1", Map.of("x1", 3.0, "gone", 4.0));
		assertEquals(3.0, V.get("x1", "z1"), 0);
		// a0 joins without distances and gets one set afterwards.
		V.add("a0");
		V.set("a0", "z1", 5.0);
		assertEquals(5.0, V.get("z1", "a0"), 0);

		File f = tmp.newFile();
		V.remove("a0");
		V.set("x2", "z1", 1.0);
		V.set("y2", "z1", 2.0);
		V.print(f.getPath());
		List<String> lines = Files.readAllLines(f.toPath());
		// With x1, x2, y2 and z1 left, there are 4 x 3 / 2 = 6 pairs, one tab-separated line each.
		assertEquals(6, lines.size());
		assertTrue(lines.contains("z1\tx1\t3.0"));
		assertTrue(lines.contains("z1\ty2\t2.0"));
		assertTrue(lines.contains("y2\tx1\t" + V.get("x1", "y2")));

		//printing to the console leaves it open for what follows
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			V.print();
			V.print();
		} finally {
			System.setOut(out);
		}
		List<String> twice = new ArrayList<String>(lines);
		twice.addAll(lines);
		// Splitting on the line separator shows the console gets the same lines in the same order
		// as the file, once per call.
		assertEquals(twice, Arrays.asList(b.toString().split(System.lineSeparator())));
	}
}
