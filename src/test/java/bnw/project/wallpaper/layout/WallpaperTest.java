package bnw.project.wallpaper.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileWriter;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	private MyApp app;
	private FakeGL gl;

	@Before
	public void setUp() throws Exception {
		app = (MyApp) RuntimeEnvironment.getApplication();
		gl = new FakeGL();
	}

	private void characters(String records) throws Exception {
		try (FileWriter w = new FileWriter(app.THEME_PREF + "/chardata2.dat")) {
			w.write(records);
		}
	}

	private MyRenderer startWallpaper() {
		BnWLiveWallpaper service = Robolectric.setupService(BnWLiveWallpaper.class);
		BnWLiveWallpaper.BnWEngine engine = (BnWLiveWallpaper.BnWEngine) service.onCreateEngine();
		MyRenderer renderer = engine.renderer;
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, 480, 800);
		return renderer;
	}

	@Test
	public void theWallpaperLoadsTheCharactersInASlotAndAnimatesThem() throws Exception {
		characters("Amy\n\n\n\n0\n0\n0\n0\n240\n600\n0\n1\n0\nBob\n\n\n\n1\n1\n3\n0\n0\n0\n0\n1\n1\nOff\n\n\n\n2\n0\n1\n0\n0\n0\n0\n0\n2\n");
		MyRenderer renderer = startWallpaper();

		assertTrue(renderer.isLoaded);
		assertEquals(2, app.detailAddr.size());
		assertEquals(2, app.bodyVector.size());
		HashSet<Integer> seen = new HashSet<Integer>();
		for (int frame = 0; frame < 40; frame++) {
			gl.bound.clear();
			renderer.onDrawFrame(gl.gl);
			seen.addAll(gl.bound);
		}
		assertTrue(seen.size() > 6);
	}
}
