// Stand-in of the Paper API (see README.md): only what the plug-in calls.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Chunk {

    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<BlockState> tileEntities = new CopyOnWriteArrayList<>();

    public Entity[] getEntities() { return entities.toArray(new Entity[0]); }

    public BlockState[] getTileEntities() { return tileEntities.toArray(new BlockState[0]); }

    /** Stand-in only: puts an entity into the chunk. */
    public void addEntity(Entity entity) { entities.add(entity); }

    /** Stand-in only: puts a tile entity into the chunk. */
    public void addTileEntity(BlockState state) { tileEntities.add(state); }
}
