/*
 * Abstract base whose only method reports caching as enabled unless a subclass overrides it.
 */
package redundancy.adapters;

public abstract class ConfigurationConstantAdapter {

	public boolean cachingEnabled() {
		return true;
	}

}
