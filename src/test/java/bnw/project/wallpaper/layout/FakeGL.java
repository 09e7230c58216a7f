/*
 * A dynamic proxy stands in for GL10. glGenTextures fills names from a counter, glBindTexture
 * appends the name to bound, and other int or boolean calls return 0 or false.
 */
package bnw.project.wallpaper.layout;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** A GL10 with no device behind it: it hands out texture names and records the textures bound. */
class FakeGL {
	final List<Integer> bound = new ArrayList<Integer>();
	private int next = 1;

	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
		switch (method.getName()) {
		case "glGenTextures":
			int[] names = (int[]) args[1];
			// The args are count, array and offset, and names fill from the offset: two calls for
			// 2 textures give 1,2 and then 3,4.
			for (int i = 0; i < (int) args[0]; i++) names[(int) args[2] + i] = next++;
			break;
		case "glBindTexture":
			bound.add((Integer) args[1]);
			break;
		// hashCode and equals go by identity, so the proxy behaves in maps and sets.
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		}
		return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
	});
}
