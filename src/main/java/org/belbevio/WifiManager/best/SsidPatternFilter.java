package org.belbevio.WifiManager.best;

import java.util.regex.Pattern;

import org.belbevio.WifiManager.APList.Item;
import org.belbevio.WifiManager.WifiUtils;

/**
 * Keeps the candidates whose SSID the ignore pattern does not match.
 */
final class SsidPatternFilter implements WifiUtils.ItemFilter<Item> {
	private final Pattern pattern;

	SsidPatternFilter(Pattern pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean accept(Item item) {
		return BestNetworkSwitcher.isNotMatchingPattern(this.pattern, item);
	}
}
