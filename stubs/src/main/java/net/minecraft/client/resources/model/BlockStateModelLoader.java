// Stand-in for Minecraft 1.21.1 (net.minecraft.client.resources.model.BlockStateModelLoader): matches blockstate files to block states when models load; the stand-in loads no models, so it is named here only as a type.
package net.minecraft.client.resources.model;

public class BlockStateModelLoader {
}
