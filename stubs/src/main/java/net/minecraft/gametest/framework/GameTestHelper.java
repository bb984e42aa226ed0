// Stand-in for Minecraft 1.21.1 (net.minecraft.gametest.framework.GameTestHelper): what a running game test sees and reports through.
package net.minecraft.gametest.framework;

import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    private final ServerLevel level;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public void succeed() {
        succeeded = true;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }

    /** Where the test structure starts; relative positions are offsets from it. */
    private net.minecraft.core.BlockPos origin = net.minecraft.core.BlockPos.ZERO;

    public net.minecraft.core.BlockPos absolutePos(net.minecraft.core.BlockPos relative) {
        return origin.offset(relative.getX(), relative.getY(), relative.getZ());
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public <N> void assertValueEqual(N expected, N actual, String name) {
        if (!java.util.Objects.equals(expected, actual)) {
            throw new GameTestAssertException("Expected " + name + " to be " + expected + ", but was " + actual);
        }
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    /** Uses the block at the relative position with an empty hand, facing its top. */
    public void useBlock(net.minecraft.core.BlockPos relative) {
        net.minecraft.core.BlockPos pos = absolutePos(relative);
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(pos), net.minecraft.core.Direction.UP, pos, true);
        level.getBlockState(pos).useWithoutItem(level, null, hit);
    }

    /** Runs the action after the delay; the stand-in simulates no test ticks, so it runs at once. */
    public void runAfterDelay(long ticks, Runnable action) {
        action.run();
    }

    public void succeedIf(Runnable criterion) {
        criterion.run();
        succeed();
    }
}
