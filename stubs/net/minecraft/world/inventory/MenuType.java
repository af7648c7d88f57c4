// Stand-in for Minecraft's MenuType: the kind of a menu, which makes its client copy.
package net.minecraft.world.inventory;

public abstract class MenuType<T extends AbstractContainerMenu> {
}
