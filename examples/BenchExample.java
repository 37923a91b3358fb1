import com.fenreren.testsuite.support.BenchHelper;
import com.fenreren.testsuite.support.BenchTest;

/**
 * Benches two ways of building a string. Run after the build:
 * <code>java -cp target/classes examples/BenchExample.java</code>.
 */
public class BenchExample {

	/**
	 * Prints one <code>@name:value#</code> line for each bench.
	 * 
	 * @param args unused.
	 */
	public static void main(String[] args) {
		BenchHelper.run("concat", new BenchTest() {
			@Override
			public void run() {
				String s = "";
				for (int i = 0; i < 1000; i++) {
					s += i;
				}
			}
		});
		BenchHelper.run("builder", new BenchTest() {
			@Override
			public void run() {
				StringBuilder s = new StringBuilder();
				for (int i = 0; i < 1000; i++) {
					s.append(i);
				}
			}
		});
	}
}
