/*
 * Moves a player standing in a claimed chunk to the nearest unclaimed chunk that yields a
 * destination, testing chunks in rings around the claim. For each candidate, the destination is
 * found on that chunk's region task. A follow-up task on the player's thread then rechecks the
 * request and the chunk before teleporting. A missing destination or a claimed chunk moves on to
 * the next offset, and each player has at most one pending Request.
 */
package dev.ralsazo.platform;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.model.ClaimData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class RegionalEjection {
    /**
     * A null result means no destination in that chunk, and scan tries the next offset.
     */
    @FunctionalInterface public interface Destination{Location find(World world,int x,int z);}
    private final RalsaZo plugin; private final PlatformTasks tasks; private final Destination destination; private final BiPredicate<Player,ClaimData> eligible;
    private final Map<UUID,Request> pending=new ConcurrentHashMap<>();
    private static final class Request{final Player player;final UUID id;final ClaimData claim;final World world;final Set<BukkitTask> handles=ConcurrentHashMap.newKeySet();Request(Player player,ClaimData claim){this.player=player;id=player.getUniqueId();this.claim=claim;world=player.getWorld();}}
    /**
     * Rings of radius 1 to 8 hold 8r offsets each, 288 in all, nearest first.
     */
    private static final List<int[]> OFFSETS=offsets();
    public RegionalEjection(RalsaZo plugin, PlatformTasks tasks, Destination destination, BiPredicate<Player,ClaimData> eligible){this.plugin=plugin;this.tasks=tasks;this.destination=destination;this.eligible=eligible;}
    // Chunk offsets in square rings of growing radius around the claim
    private static List<int[]> offsets(){List<int[]> values=new ArrayList<>();for(int radius=1;radius<=8;radius++)for(int x=-radius;x<=radius;x++)for(int z=-radius;z<=radius;z++)if(Math.abs(x)==radius||Math.abs(z)==radius)values.add(new int[]{x,z});return List.copyOf(values);}
    private boolean active(Request request){return plugin.isEnabled()&&pending.get(request.id)==request;}
    /**
     * Valid while the claim is still the object registered under its key, the player is online in
     * the original world inside the claim's chunk (block >> 4), and eligible.
     */
    private boolean valid(Request request){
        if(!active(request)||!request.player.isOnline()||request.player.getWorld()!=request.world)return false;
        Location location=request.player.getLocation(); return plugin.getClaimManager().getByKey(request.claim.getChunkKey())==request.claim&&(location.getBlockX()>>4)==request.claim.getChunkX()&&(location.getBlockZ()>>4)==request.claim.getChunkZ()&&eligible.test(request.player,request.claim);
    }
    /**
     * A second start while one is pending is ignored.
     */
    public void start(Player player, ClaimData claim){if(!plugin.isEnabled())return;Request request=new Request(player,claim);if(pending.putIfAbsent(request.id,request)!=null)return;if(!valid(request)){finish(request);return;}scan(request,0);}
    private void track(Request request,BukkitTask handle){request.handles.add(handle);if(!active(request))handle.cancel();}
    private void scan(Request request, int index){
        if(!active(request))return; if(index>=OFFSETS.size()){request.player.sendMessage(plugin.getMessageManager().getPrefixed(request.player,"entry-exit-unavailable"));finish(request);return;}
        int[] offset=OFFSETS.get(index); int x=request.claim.getChunkX()+offset[0],z=request.claim.getChunkZ()+offset[1];
        try{track(request,tasks.regionLater(request.world,x,z,()->{
            // A failing lookup is logged and treated as no destination.
            if(!active(request))return; Location calculated=null; try{calculated=destination.find(request.world,x,z);}catch(RuntimeException ex){plugin.getLogger().warning("Ejection destination lookup failed: "+ex.getMessage());} final Location target=calculated;
            try{track(request,tasks.entityLater(request.player,()->{
                // Rechecked on the player's thread since the player may have moved or left
                // meanwhile.
                if(!valid(request)){finish(request);return;} if(target==null){scan(request,index+1);return;}
                // The candidate may have been claimed since the lookup.
                if(plugin.getClaimManager().isChunkClaimed(request.world.getName(),x,z)){scan(request,index+1);return;}
                // The request ends when the teleport completes, successful or not.
                try{tasks.teleport(request.player,target).whenComplete((ok,ex)->{if(ex!=null)plugin.getLogger().warning("Ejection transfer failed: "+ex.getMessage());finish(request);});}catch(RuntimeException ex){finish(request);plugin.getLogger().warning("Ejection transfer could not start: "+ex.getMessage());}
            },()->finish(request),1L));}catch(RuntimeException ex){finish(request);plugin.getLogger().warning("Ejection player task unavailable: "+ex.getMessage());}
        },1L));}catch(RuntimeException ex){finish(request);plugin.getLogger().warning("Ejection region task unavailable: "+ex.getMessage());}
    }
    /**
     * The conditional remove leaves a newer request for the same player in place.
     */
    private void finish(Request request){pending.remove(request.id,request);for(BukkitTask task:request.handles)try{task.cancel();}catch(RuntimeException ex){plugin.getLogger().warning("Ejection task cancellation failed: "+ex.getMessage());}request.handles.clear();}
    public void reset(){for(Request request:List.copyOf(pending.values()))finish(request);}
}
