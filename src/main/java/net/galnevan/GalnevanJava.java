package net.galnevan;

import io.utils.IOLogger;
import io.utils.Utils;

import java.io.File;

/**
 * Starts a node: GalnevanJava [base storage directory] [-stdout]. The node keeps its files in
 * galnevan/ under the base directory and logs there, or to the console with -stdout.
 */
public class GalnevanJava {

	public static void main(String[] cmdlineparams) {

		Platform.cmdlineparams = cmdlineparams;

		PlatformJava platform = new PlatformJava();
		String cachedir = platform.getcachestoragedirectory();
		File cache = new File(cachedir);
		// the log file lives in the cache directory, so it comes first
		if (Utils.exists(cache) == false) Utils.mkdirs(null, cache);

		IOLogger log = new IOLogger(Platform.hasparam("-stdout") ? "stdout" : platform.getlogfile(), 0, "zen");
		platform.setlog(log);
		log.info("Starting galnevan node in: " + cachedir);

		zutils.initialzenconfigsetup(platform, log);
		platform.writepidfile(cachedir, ZDefs.FILENAME_GALNEVAN_PID);

		int[] modes = {FindPeers.mode_listensocket, FindPeers.mode_find, FindPeers.mode_runqueue};
		for (int mode : modes) {
			final FindPeers fp = new FindPeers(log, mode, cachedir, platform);
			Thread t = new Thread(fp);
			fp.setchild(t);
			t.start();
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				public void run() {
					fp.exitwhenyoucan();
				}
			}));
		}
	}
}
