// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.trading.MerchantOffers): a merchant's trade list (offers are not modelled).
package net.minecraft.world.item.trading;

public class MerchantOffers extends java.util.ArrayList<Object> {
}
