package dynamic.lookup;

/**
 * Stand-in for the outside constant loader that the static initialisers of
 * Model and Options call; no registry serves it. It loads nothing.
 */
public class ReflectiveConstantLoader {
	public static final ReflectiveConstantLoader SINGLETON = new ReflectiveConstantLoader();

	public void loadConstant(int key) {
	}
}
