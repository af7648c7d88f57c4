/*
 * Reports whether either of two keys, given by raw key code, is held.
 */
package net.teldania.avecoins.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

final class ShiftKeyState {
	private ShiftKeyState() {
	}

	static boolean isDown() {
		return InputConstants.isKeyDown(340) || InputConstants.isKeyDown(344);
	}
}
