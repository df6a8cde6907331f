/*
 * Shows one player a temporary outline of the chunk they stand in, or of every connected chunk
 * claimed by that chunk's owner. Each player has at most one View, which is drawn as fake block
 * changes, player-only BlockDisplay entities or a repeating particle timer. World reads and spawns
 * run on a task for the chunk's region, and anything sent to the player runs on a follow-up task
 * for the player. finish runs on timeout, hide, reset, failure or the player leaving; it cancels
 * tracked tasks, sends real blocks back and removes displays.
 */
package dev.ralsazo.platform;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.model.ClaimData;
import dev.ralsazo.visualizer.ClaimOutline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RegionalBorderView {
    private final RalsaZo plugin; private final PlatformTasks tasks;
    private final Predicate<Player> bedrock;
    /**
     * One live View per player UUID; a View counts as live only while it is still the value mapped
     * here.
     */
    private final Map<UUID,View> views = new ConcurrentHashMap<>();
    /**
     * Per-session state shared by the scheduled tasks. edges is set in show before any task is
     * scheduled.
     */
    private static final class View {
        final Player player; final UUID id; final World world; final int chunkX,chunkZ;
        final Set<BukkitTask> handles=ConcurrentHashMap.newKeySet(); volatile boolean closed;
        final Set<Location> sent=ConcurrentHashMap.newKeySet(); final Map<Entity,ClaimOutline.Cell> displays=new ConcurrentHashMap<>();
        List<ClaimOutline.Edge> edges; int particleOffset;
        View(Player p, Chunk c){player=p;id=p.getUniqueId();world=c.getWorld();chunkX=c.getX();chunkZ=c.getZ();}
    }
    public RegionalBorderView(RalsaZo plugin, PlatformTasks tasks, Predicate<Player> bedrock){this.plugin=plugin;this.tasks=tasks;this.bedrock=bedrock;}
    /**
     * Identity comparison makes a task left over from a finished view do nothing, even after a new
     * view for the same player is mapped.
     */
    public boolean isViewing(UUID id){return views.containsKey(id);} private boolean active(View v){return !v.closed&&views.get(v.id)==v;}
    /**
     * The handle is added before closed is read, so a task scheduled while finish runs is
     * cancelled either by finish or here.
     */
    private void track(View v,BukkitTask h){v.handles.add(h);if(v.closed)h.cancel();}

    public void show(Player player, Chunk start) {
        // A second show while a view is live is ignored, so callers must hide first to redraw.
        View v=new View(player,start); if(views.putIfAbsent(v.id,v)!=null)return;
        FileConfiguration c=plugin.getConfigManager().values(); int duration=c.getInt("visualization.duration-seconds");
        ClaimOutline.Cell center=new ClaimOutline.Cell(v.chunkX,v.chunkZ); ClaimData claim=plugin.getClaimManager().getClaimAt(v.world.getName(),v.chunkX,v.chunkZ);
        // The radius is max-distance rounded up to whole chunks, at least 1: 40 gives (40+15)/16 =
        // 3. A chunk joins when its claim has the same owner UUID. An unclaimed start chunk is
        // outlined alone.
        if(claim==null){v.edges=ClaimOutline.single(center);}else{UUID owner=claim.getOwnerUUID();String w=v.world.getName();v.edges=ClaimOutline.connected(center,Math.max(1,(c.getInt("visualization.max-distance")+15)/16),cell->{ClaimData nearby=plugin.getClaimManager().getClaimAt(w,cell.x(),cell.z());return nearby!=null&&owner.equals(nearby.getOwnerUUID());});}
        // Bedrock-matched players get block changes. Others get displays when the style is
        // "display" (the default) and the API exists, otherwise particles. Any failure finishes
        // the view so the player is not left marked as viewing, then it is rethrown.
        try{if(bedrock.test(player)){showBlocks(v,c,duration);}else if("display".equalsIgnoreCase(c.getString("visualization.style","display"))&&DISPLAYS){showDisplays(v,c,duration);}else{showParticles(v,c,duration);}}
        catch(RuntimeException | Error failure){finish(v);throw failure;}
    }

    private void showBlocks(View v, FileConfiguration c, int duration) {
        BlockData material=Material.valueOf(c.getString("visualization.bedrock-block")).createBlockData(); int y=Math.max(v.world.getMinHeight(),Math.min(v.player.getLocation().getBlockY(),v.world.getMaxHeight()-1));
        // At most 256 distinct border columns, grouped per chunk in edge order.
        Map<ClaimOutline.Cell,Set<Location>> cells=new LinkedHashMap<>(); int allowance=256;
        for(ClaimOutline.Edge edge:v.edges){int baseX=edge.cell().x()*16,baseZ=edge.cell().z()*16; Set<Location> group=cells.computeIfAbsent(edge.cell(),ignored->new LinkedHashSet<>());
            // NORTH and SOUTH run along X at the chunk's first or last Z row, WEST and EAST along
            // Z. For cell (2,-1), EAST covers x=47, z=-16..-1. A corner shared by two edges of a
            // cell is added and counted once.
            for(int i=0;i<16&&allowance>0;i++){int x=switch(edge.side()){case NORTH,SOUTH -> baseX+i; case WEST -> baseX; case EAST -> baseX+15;};int z=switch(edge.side()){case NORTH -> baseZ; case SOUTH -> baseZ+15; case WEST,EAST -> baseZ+i;};if(group.add(new Location(v.world,x,y,z)))allowance--;}
            if(allowance==0)break;}
        for(Map.Entry<ClaimOutline.Cell,Set<Location>> cellLocations:cells.entrySet()) track(v,tasks.regionLater(v.world,cellLocations.getKey().x(),cellLocations.getKey().z(),()->{
            // Unloaded chunks are skipped, not loaded, so their part of the outline never appears.
            if(!active(v)||!v.world.isChunkLoaded(cellLocations.getKey().x(),cellLocations.getKey().z()))return;
            // Only air positions are faked. The second check drops the results if the view ended
            // during the reads.
            Set<Location> localAir=new LinkedHashSet<>(); for(Location border:cellLocations.getValue())addAir(v.world,border.getBlockX(),y,border.getBlockZ(),localAir); if(!active(v))return;
            track(v,tasks.playerLater(v.player,()->{
                if(!active(v))return;
                if(!v.player.isOnline()||v.player.getWorld()!=v.world){finish(v);return;}
                // Squared distance on X and Z only: with max-distance 32 the limit is 1024, so a
                // block 20 east and 25 north (400+625=1025) is not sent.
                Location p=v.player.getLocation(); double limit=Math.pow(c.getInt("visualization.max-distance"),2);
                // Recorded in sent before sending so restore will put the real block back.
                for(Location air:localAir){if(!active(v))return;if(Math.pow(air.getX()-p.getX(),2)+Math.pow(air.getZ()-p.getZ(),2)<=limit){v.sent.add(air);v.player.sendBlockChange(air,material);}}
            },1L));
        },1L));
        track(v,tasks.playerLater(v.player,()->finish(v),duration*20L));
    }

    private static final boolean DISPLAYS=displaysAvailable();
    /**
     * Needs the BlockDisplay type and per-entity visibility; without either, display style falls
     * back to particles.
     */
    private static boolean displaysAvailable(){try{Class.forName("org.bukkit.entity.BlockDisplay");Entity.class.getMethod("setVisibleByDefault",boolean.class);return true;}catch(ClassNotFoundException|NoSuchMethodException|LinkageError e){return false;}}
    private void showDisplays(View v,FileConfiguration c,int duration){
        // Parsed as hex after dropping the first character, as in "#55FF55".
        BlockData material=Material.valueOf(c.getString("visualization.display-block","LIME_STAINED_GLASS")).createBlockData(); Color glow=Color.fromRGB(Integer.parseInt(c.getString("visualization.display-glow","#55FF55").substring(1),16));
        int y=Math.max(v.world.getMinHeight(),Math.min(v.player.getLocation().getBlockY(),v.world.getMaxHeight()-2));
        // Only the first 96 edges get displays; the post-decrement check passes while budget is 96
        // down to 1.
        Map<ClaimOutline.Cell,List<ClaimOutline.Edge>> grouped=new LinkedHashMap<>(); int budget=96;for(ClaimOutline.Edge edge:v.edges){if(budget--<=0)break;grouped.computeIfAbsent(edge.cell(),ignored->new ArrayList<>()).add(edge);}
        for(Map.Entry<ClaimOutline.Cell,List<ClaimOutline.Edge>> cellEdges:grouped.entrySet()) track(v,tasks.regionLater(v.world,cellEdges.getKey().x(),cellEdges.getKey().z(),()->{
            if(!active(v)||!v.world.isChunkLoaded(cellEdges.getKey().x(),cellEdges.getKey().z()))return;
            List<Entity> created=new ArrayList<>(); for(ClaimOutline.Edge edge:cellEdges.getValue()){
                double minX=edge.cell().x()*16,minZ=edge.cell().z()*16; boolean ns=edge.side()==ClaimOutline.Side.NORTH||edge.side()==ClaimOutline.Side.SOUTH;
                // EAST and SOUTH bars sit 0.04 inside the far boundary so their thin side stays
                // within the chunk.
                double x=switch(edge.side()){case EAST->minX+16-0.04;default->minX;}; double z=switch(edge.side()){case SOUTH->minZ+16-0.04;default->minZ;};
                Location spawn=new Location(v.world,x,y+.05,z);
                // Set inside the spawn callback, so each display is hidden and non-persistent
                // before entering the world. Scaling the block by 16 along the edge makes a thin
                // bar.
                BlockDisplay display=v.world.spawn(spawn,BlockDisplay.class,entity->{entity.setVisibleByDefault(false);entity.setPersistent(false);entity.setBlock(material);entity.setGlowing(true);entity.setGlowColorOverride(glow);entity.setBrightness(new Display.Brightness(15,15));entity.setTransformation(new Transformation(new Vector3f(),new Quaternionf(),ns?new Vector3f(16,.08f,.04f):new Vector3f(.04f,.08f,16),new Quaternionf()));});
                v.displays.put(display,edge.cell());created.add(display);
            }
            // If the view ended during spawning, finish may already have emptied displays, so
            // these new entities are removed here.
            if(!active(v)){removeDisplays(v);return;}
            track(v,tasks.playerLater(v.player,()->{
                if(!active(v))return;
                if(!v.player.isOnline()||v.player.getWorld()!=v.world){finish(v);return;}
                for(Entity entity:created) if(entity.isValid()) v.player.showEntity(plugin,entity);
            },1L));
        },1L));
        track(v,tasks.playerLater(v.player,()->finish(v),duration*20L));
    }

    /**
     * Removes each chunk's displays directly when this thread owns its region, by a scheduled task
     * while the plugin is enabled, and not at all otherwise.
     */
    private void removeDisplays(View v){
        Map<ClaimOutline.Cell,List<Entity>> byCell=new HashMap<>();
        for(Map.Entry<Entity,ClaimOutline.Cell> entry:v.displays.entrySet())byCell.computeIfAbsent(entry.getValue(),ignored->new ArrayList<>()).add(entry.getKey());
        v.displays.clear();
        for(Map.Entry<ClaimOutline.Cell,List<Entity>> entry:byCell.entrySet()){
            if(plugin.isEnabled()&&!tasks.ownsRegion(v.world,entry.getKey().x(),entry.getKey().z())){
                try{tasks.regionLater(v.world,entry.getKey().x(),entry.getKey().z(),()->entry.getValue().forEach(Entity::remove),1L);}catch(RuntimeException unavailable){plugin.getLogger().warning("Border displays could not be removed: "+unavailable.getMessage());}
            }else if(tasks.ownsRegion(v.world,entry.getKey().x(),entry.getKey().z())) {
                entry.getValue().forEach(Entity::remove);
            }
        }
    }

    private static void addAir(World world,int x,int y,int z,Set<Location> out){if(world.getBlockAt(x,y,z).getType().isAir())out.add(new Location(world,x,y,z));}

    private void showParticles(View v, FileConfiguration c, int duration) {
        Particle configuredParticle=Particle.valueOf(c.getString("visualization.particle"));
        // Types needing data other than DustOptions become FLAME, since only dust data is ever
        // supplied.
        Particle particle=configuredParticle.getDataType()==Void.class||configuredParticle.getDataType()==Particle.DustOptions.class?configuredParticle:Particle.FLAME;
        long end=System.currentTimeMillis()+duration*1000L;
        track(v,tasks.playerTimer(v.player,()->{
            if(!active(v))return;Player player=v.player;if(!player.isOnline()||player.getWorld()!=v.world||System.currentTimeMillis()>=end){finish(v);return;}
            Location p=player.getLocation();int baseX=v.chunkX*16,baseZ=v.chunkZ*16;Location origin=new Location(v.world,baseX+8,p.getY(),baseZ+8);
            // Ends once the player is beyond max-distance from the starting chunk's centre,
            // measured at the player's height.
            if(p.distanceSquared(origin)>Math.pow(c.getInt("visualization.max-distance"),2)){finish(v);return;}
            // Each edge has 17 points along it, each drawn at two heights
            int y=Math.max(v.world.getMinHeight(),Math.min(p.getBlockY(),v.world.getMaxHeight()-2));int total=v.edges.size()*34;int send=Math.min(Math.min(160,c.getInt("visualization.max-particles-per-run")),total);
            // particleOffset carries across runs so each run continues where the last stopped: 2
            // edges (68 points) at 60 per run draw 0..59, then 60..67 and 0..51. Offset 37 is edge
            // 1, ordinal 1, upper voxel.
            for(int index=0;index<send;index++){int offset=Math.floorMod(v.particleOffset++,total);ClaimOutline.Edge edge=v.edges.get(offset/34);int ordinal=offset%34/2;int voxel=offset%2;
                // Points lie on boundary lines, so EAST and SOUTH use +16 and ordinals 0..16 reach
                // both corners.
                double x=switch(edge.side()){case NORTH,SOUTH->edge.cell().x()*16+ordinal;case WEST->edge.cell().x()*16;case EAST->edge.cell().x()*16+16;};double z=switch(edge.side()){case NORTH->edge.cell().z()*16;case SOUTH->edge.cell().z()*16+16;case WEST,EAST->edge.cell().z()*16+ordinal;};
                if(p.distanceSquared(new Location(v.world,x,p.getY(),z))>Math.pow(c.getInt("visualization.max-distance"),2))continue;
                if(particle.getDataType()==Particle.DustOptions.class)player.spawnParticle(particle,x,y+voxel+.5,z,1,0,0,0,0,new Particle.DustOptions(Color.ORANGE,1f));else player.spawnParticle(particle,x,y+voxel+.5,z,1,0,0,0,0);} 
        },1L,5L));
    }

    public void hide(Player player){View v=views.get(player.getUniqueId());if(v!=null)finish(v);}
    /**
     * The conditional remove lets only the first call act and never removes a newer view. Cancels
     * run on a copy and a failure is logged without stopping the rest.
     */
    private void finish(View v){if(!views.remove(v.id,v))return;v.closed=true;for(BukkitTask h:List.copyOf(v.handles))try{h.cancel();}catch(RuntimeException failure){plugin.getLogger().warning("Border task cancellation failed: "+failure.getMessage());}v.handles.clear();restore(v);removeDisplays(v);}    
    private void restore(View v){
        if(v.sent.isEmpty())return;
        Set<ClaimOutline.Cell> cells=new HashSet<>();for(Location location:v.sent)cells.add(new ClaimOutline.Cell(Math.floorDiv(location.getBlockX(),16),Math.floorDiv(location.getBlockZ(),16)));
        for(ClaimOutline.Cell cell:cells){
            // Nothing can be scheduled after disable, so blocks are restored only when this thread
            // owns both the region and the player; otherwise a warning is logged.
            if(!plugin.isEnabled()){
                if(tasks.ownsRegion(v.world,cell.x(),cell.z())&&tasks.ownsEntity(v.player))sendRestoration(v,currentBlocks(v,cell));
                else plugin.getLogger().warning("Temporary borders could not be restored after disable outside their owning region");
                continue;
            }
            try{tasks.regionLater(v.world,cell.x(),cell.z(),()->{
                Map<Location,BlockData> blocks=currentBlocks(v,cell);
                if(!blocks.isEmpty())tasks.playerLater(v.player,()->sendRestoration(v,blocks),1L);
            },1L);}catch(RuntimeException unavailable){plugin.getLogger().warning("Border restoration could not be scheduled: "+unavailable.getMessage());}
        }
    }
    private Map<Location,BlockData> currentBlocks(View v,ClaimOutline.Cell cell){
        // An unloaded chunk yields no blocks, so its locations are not restored.
        if(!v.world.isChunkLoaded(cell.x(),cell.z()))return Map.of();
        Map<Location,BlockData> blocks=new LinkedHashMap<>();for(Location location:v.sent)if(Math.floorDiv(location.getBlockX(),16)==cell.x()&&Math.floorDiv(location.getBlockZ(),16)==cell.z())blocks.put(location,v.world.getBlockAt(location.getBlockX(),location.getBlockY(),location.getBlockZ()).getBlockData());
        return blocks;
    }
    private void sendRestoration(View v,Map<Location,BlockData> blocks){
        if(!v.player.isOnline()||v.player.getWorld()!=v.world)return;
        View active=views.get(v.id);
        // Skips locations a newer live view has faked, so its border is not overwritten.
        for(Map.Entry<Location,BlockData> block:blocks.entrySet())if(active==null||!active.sent.contains(block.getKey()))v.player.sendBlockChange(block.getKey(),block.getValue());
    }    public void reset(){for(View v:List.copyOf(views.values()))finish(v);}
}
