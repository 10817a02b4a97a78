/*
 * Checks MyMat reading, sample covariance of rows and of columns, row standardization and the
 * export to a dense MTJ matrix, with hand-computable numbers and a malformed file.
 */
package utility;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyMatTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsNormalizesAndTakesCovariances() throws Exception {
		File f = tmp.newFile();
		// g1 is 1, 2, 3 and g2 is 2, 4, 9.
		Files.writeString(f.toPath(), "gene\ta\tb\tc\ng1\t1\t2\t3\ng2\t2\t4\t9\n");
		MyMat M = MyMat.readMyMatFromText(f.getPath());
		assertEquals(M.toString(), new MyMat(f.getPath()).toString());
		MyMat C = M.getCovMatForRow();
		assertEquals(Arrays.asList("g1", "g2"), C.getColNames());
		// Covariances divide by n - 1: g1's deviations -1, 0, 1 give 2/2 = 1; with g2's -3, -1, 4
		// they give (3 + 0 + 4)/2 = 3.5; and g2's own give 26/2 = 13.
		assertEquals(1.0, C.get("g1", "g1"), 1e-12);
		assertEquals(3.5, C.get("g1", "g2"), 1e-12);
		assertEquals(13.0, C.get("g2", "g2"), 1e-12);
		MyMat S = M.getSubMatByRow(Arrays.asList("g2", "g1")).getCovMatForCol();
		assertEquals(Arrays.asList("a", "b", "c"), S.getRowNames());
		// Over the two rows, b is (4, 2) and c is (9, 3): deviations (1, -1) and (3, -3) give 6/1
		// = 6 and 18/1 = 18.
		assertEquals(6.0, S.get("b", "c"), 1e-12);
		assertEquals(18.0, S.get("c", "c"), 1e-12);
		M.normalizeRows();
		// Row g1 has mean 2 and sample standard deviation 1, so it standardizes to -1, 0, 1.
		assertEquals(-1.0, M.get("g1", "a"), 1e-12);
		assertEquals(Arrays.asList(-1.0, 0.0, 1.0), M.getSubMatrix(Arrays.asList("g1"), Arrays.asList("a", "b", "c")).asList());
		// Index (1, 2) of the dense matrix is row g2, column c.
		assertEquals(M.get("g2", "c"), M.getMTJDenseMatrix().get(1, 2), 0);

		// The header has two columns but row g2 has one value, so the read must throw
		// DataFormatException.
		Files.writeString(f.toPath(), "gene\ta\tb\ng1\t1\t2\ng2\t2\n");
		try{
			new MyMat(f.getPath());
			throw new AssertionError("a short row was read");
		}catch(DataFormatException e){
		}
	}
}
