// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.AccessibilityOnboardingScreen): the first-run accessibility screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.translatable("accessibility.onboarding.screen.title"));
    }
}
