package it.valvomex.imagecache;

/**
 * Image loader whose pending work can be told to end early when its screen leaves.
 */
public class ImageFetcher {
	private boolean exitTasksEarly;

	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}
}
