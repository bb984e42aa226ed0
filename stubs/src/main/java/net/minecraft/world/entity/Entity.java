// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.Entity): a thing in a level with a position (no physics here).
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps an entity's position, rotation, motion, riding links, tags and removal state as plain
 * fields. No physics, collision or level tracking stands behind them.
 */
public abstract class Entity extends net.neoforged.neoforge.attachment.AttachmentHolder {
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;

    protected Entity(Level level) {
        this.level = level;
        net.minecraft.network.syncher.SynchedEntityData.Builder builder = new net.minecraft.network.syncher.SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    private static final java.util.concurrent.atomic.AtomicInteger ENTITY_COUNTER = new java.util.concurrent.atomic.AtomicInteger();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected final net.minecraft.network.syncher.SynchedEntityData entityData;
    protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    public boolean noPhysics;
    public boolean hurtMarked;
    public float yRotO;
    public float xRotO;
    public float fallDistance;
    private boolean noGravity;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
    private Entity vehicle;

    /** The entity's synced values; each class adds its keys here. */
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }

    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }

    public void tick() {
    }

    public int getId() {
        return id;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() {
        return net.minecraft.world.level.material.PushReaction.NORMAL;
    }

    public boolean isIgnoringBlockTriggers() {
        return false;
    }

    /**
     * Always true here, unlike Minecraft, which compares the squared distance with a range scaled
     * by the entity's box size and the view distance.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }

    /** Drawn even outside the view (the frustum check is skipped). */
    public boolean noCulling;

    /** Whether a camera at the position is near enough to draw the entity. */
    public boolean shouldRender(double camX, double camY, double camZ) {
        double dx = getX() - camX, dy = getY() - camY, dz = getZ() - camZ;
        return shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz);
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0F;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getYHeadRot() {
        return getYRot();
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    // Riding: a vehicle keeps its passengers in order, and each passenger knows its vehicle.

    /** A player's use at an exact point on this entity; plain entities do nothing with it. */
    public net.minecraft.world.InteractionResult interactAt(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.Vec3 vec, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** A player's use on this entity; plain entities do nothing with it. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Forced riding skips the vehicle's own acceptance check. */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (!force) return startRiding(vehicle);
        // An entity that is already riding gets false here, unlike Minecraft, which dismounts it
        // from its old vehicle first.
        if (vehicle == this || this.vehicle != null) return false;
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    /** The passenger steering this entity; the stand-in's entities are not steered, so none. */
    public LivingEntity getControllingPassenger() {
        return null;
    }

    private boolean sprinting;

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean startRiding(Entity vehicle) {
        // An entity that is already riding gets false here too, where Minecraft would dismount it
        // and go on.
        if (vehicle == this || this.vehicle != null || !vehicle.canAddPassenger(this)) {
            return false;
        }
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    protected void addPassenger(Entity passenger) {
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public void ejectPassengers() {
        for (Entity passenger : java.util.List.copyOf(passengers)) {
            passenger.stopRiding();
        }
    }

    public java.util.List<Entity> getPassengers() {
        return java.util.List.copyOf(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.getVehicle() != null) root = root.getVehicle();
        return root;
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public boolean canRiderInteract() {
        return false;
    }

    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        Vec3 at = getPassengerRidingPosition(passenger);
        moveFunction.accept(passenger, at.x, at.y, at.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        // Gives the vehicle's own position here, unlike Minecraft, which adds the passenger's
        // attachment offset.
        return position();
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Gives the vehicle's position here, unlike Minecraft, which uses the top of the vehicle's
        // bounding box.
        return position();
    }

    public void onPassengerTurned(Entity passenger) {
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int lerpSteps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public double lerpTargetX() {
        return getX();
    }

    public double lerpTargetY() {
        return getY();
    }

    public double lerpTargetZ() {
        return getZ();
    }

    public float lerpTargetXRot() {
        return getXRot();
    }

    public float lerpTargetYRot() {
        return getYRot();
    }

    /** One step of a smooth move towards a target, {@code steps} ticks away. */
    protected void lerpPositionAndRotationStep(int steps, double x, double y, double z, double yRot, double xRot) {
        double f = 1.0 / steps;
        setPos(getX() + (x - getX()) * f, getY() + (y - getY()) * f, getZ() + (z - getZ()) * f);
        setYRot((float) (getYRot() + net.minecraft.util.Mth.wrapDegrees(yRot - getYRot()) * f));
        setXRot((float) (getXRot() + (xRot - getXRot()) * f));
    }

    /** The entity's box: its type's width and height around its feet. */
    public net.minecraft.world.phys.AABB getBoundingBox() {
        float w = type == null ? 0.6F : type.getWidth(), h = type == null ? 1.8F : type.getHeight();
        return new net.minecraft.world.phys.AABB(getX() - w / 2, getY(), getZ() - w / 2, getX() + w / 2, getY() + h, getZ() + w / 2);
    }

    /** Where the entity stood at the start of the tick. */
    public double xOld;
    public double yOld;
    public double zOld;
    /** Where the entity stood the tick before (the client model reads the vertical step from it). */
    public double xo;
    public double yo;
    public double zo;

    public float getBbWidth() {
        return type == null ? 0.6F : type.getWidth();
    }

    public float getBbHeight() {
        return type == null ? 1.8F : type.getHeight();
    }

    /** The movement since the last tick. */
    public Vec3 getKnownMovement() {
        return new Vec3(getX() - xOld, getY() - yOld, getZ() - zOld);
    }

    /** Slows the entity down by the factors, as cobwebs and berry bushes do. */
    public void makeStuckInBlock(net.minecraft.world.level.block.state.BlockState state, Vec3 motionMultiplier) {
        // The motion is multiplied at once here, unlike Minecraft, which stores the multiplier and
        // applies it on the entity's next move.
        resetFallDistance();
        setDeltaMovement(new Vec3(deltaMovement.x * motionMultiplier.x, deltaMovement.y * motionMultiplier.y, deltaMovement.z * motionMultiplier.z));
    }

    private boolean addedToLevel;

    /** NeoForge: whether the level has taken this entity in. */
    public boolean isAddedToLevel() {
        return addedToLevel;
    }

    public void onAddedToLevel() {
        addedToLevel = true;
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        this.xOld = x;
        this.yOld = y;
        this.zOld = z;
        this.xo = x;
        this.yo = y;
        this.zo = z;
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    private EntityType<?> type;

    protected Entity(EntityType<?> type, Level level) {
        this(level);
        this.type = type;
    }

    private final java.util.Set<String> tags = new java.util.HashSet<>();
    private final net.minecraft.nbt.CompoundTag persistentData = new net.minecraft.nbt.CompoundTag();

    /** Ticks this entity has lived; the level's entity tick raises it. */
    public int tickCount;
    /** The stand-in keeps no scoreboard, so no entity is on a team. */
    public net.minecraft.world.scores.PlayerTeam getTeam() {
        return null;
    }

    public java.util.Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public net.minecraft.nbt.CompoundTag getPersistentData() {
        return persistentData;
    }

    public EntityType<?> getType() {
        return type;
    }

    private boolean removed;

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        removed = true;
        removalReason = reason;
    }

    private RemovalReason removalReason;

    /** Why the entity left its level; null while it is in it. */
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isSpectator() {
        return false;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return getUUID().toString();
    }

    public net.minecraft.network.chat.Component getName() {
        // Uses the class's simple name here, unlike Minecraft, which uses the entity type's
        // description.
        return net.minecraft.network.chat.Component.literal(getClass().getSimpleName());
    }

    public double distanceToSqr(Entity other) {
        double dx = getX() - other.getX(), dy = getY() - other.getY(), dz = getZ() - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    private boolean shiftKeyDown;

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    private boolean invulnerable;
    private net.minecraft.network.chat.Component customName;

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public net.minecraft.network.chat.Component getCustomName() {
        return customName;
    }

    public void setCustomName(net.minecraft.network.chat.Component name) {
        customName = name;
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return customName != null ? customName : getName();
    }

    /**
     * The xRot argument is ignored here, unlike Minecraft, which sets the pitch as well.
     */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
    }

    /** Moves by the offset; the stand-in has no collision physics. */
    public void move(MoverType type, Vec3 offset) {
        setPos(position().add(offset));
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    private float xRot;
    private float yRot;

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getEyeHeight() {
        // A fixed height here, unlike Minecraft, which takes the eye height from the entity's
        // dimensions and pose.
        return 1.62F;
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    /** The unit vector the entity looks along (pitch xRot, yaw yRot in degrees). */
    public Vec3 getViewVector(float partialTick) {
        // The partialTick argument is ignored and the current rotation is used, unlike Minecraft,
        // which blends the old and new rotation by it.
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    /** The first block the view ray meets within the distance, else a miss. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition();
        return level.clip(new net.minecraft.world.level.ClipContext(from, from.add(getViewVector(partialTick).scale(distance)),
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    /** Drops the stack at the entity's feet (the stand-in level keeps no entity list). */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack) {
        return stack.isEmpty() ? null : new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), stack);
    }
}
