/*
 * Lazily built singleton that loads one skin from a class resource when first used. The path comes
 * from setting 111, or "/resource/skin160.skin" when unset, and the name from setting 110, or
 * "_preinstalled". The main and active skins start as the same object. Any loading failure becomes
 * an IllegalStateException, and both streams are closed in either case.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class SkinManager {

	private SkinLoader mainSkin;
	private SkinLoader activeSkin;

	private static SkinManager instance;

	public static SkinManager getInstance() {
		if (instance == null) {
			instance = new SkinManager();
			// The skin is loaded after instance is assigned, so a load failure still leaves
			// instance set.
			instance.mainSkin = instance.loadSkin();
			instance.activeSkin = instance.mainSkin;
		}
		return instance;
	}

	private SkinManager() {
	}

	public final SkinLoader getMainSkin() {
		return mainSkin;
	}

	public final SkinLoader getActiveSkin() {
		return activeSkin;
	}

	private SkinLoader loadSkin() {
		String path = Settings.getString((short) 111);
		if (path == null) {
			path = (new StringBuffer()).append("/resource/").append("skin160").append(".skin").toString();
		}
		String defPath = Settings.getString((short) 110);
		if (defPath == null) {
			defPath = "_preinstalled";
		}
		SkinLoader sk = new SkinLoader(defPath, "");
		InputStream in = null;
		DataInputStream din = null;
		try {
			in = getClass().getResourceAsStream(path);
			din = new DataInputStream(in);
			sk.load(din);
		} catch (Exception e) {
			throw new IllegalStateException();
		} finally {
			StreamCloser.closeQuietly(din);
			StreamCloser.closeQuietly(in);
		}
		return sk;
	}
}
