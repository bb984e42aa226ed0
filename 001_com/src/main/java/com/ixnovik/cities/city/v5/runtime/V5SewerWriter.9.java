package com.ixnovik.cities.city.v5.runtime;

import static com.ixnovik.cities.city.v5.runtime.V5Decor.mc;

import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.v5.V5Geometry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class V5SewerWriter {
    private final int originX;
    private final int originZ;
    private final int groundY;
    final int w,h;
    final Level upper, lower;

    private final Map<Integer,String> streetShafts = new HashMap<>(); // idx->richtung, oberes niveau
    private final Map<Integer,String> levelLinks = new HashMap<>();   // idx->richtung, unteres<->oberes
private final List<int[]> stairs = new ArrayList<>();
    private final Map<Integer,List<int[]>> stairColumns = new HashMap<>();

    private static List<Integer> neighbours(int i,int w,int h){
        List<Integer> n=new ArrayList<>(4);
        int x=i%w,z=i/w;
        if(x>0)n.add(i-1);
        if(x<w-1)n.add(i+1);
        if(z>0)n.add(i-w);
        if(z<h-1)n.add(i+w);
        return n;
    }

    /** die untere ebene bekommt den planmaessigen ausbau (bereiche). */
    private void furnishLower(Level d,List<int[]> rooms,String[] shapes,Random r){
        int zone=0;
        for(int[] rm:rooms){
            zone++;
            // The local w and h are the room's size and shadow the grid fields, so cell indices
            // below must use this.w as the row stride.
            int x=rm[2],z=rm[3],w=rm[4],h=rm[5];
            String t=shapes[rm[6]];
            if(t.equals("zisterne")){
                // pfeiler im 4er-raster, der rest des bodens wird wasserrinne
                for(int zz=z+2;zz<z+h-2;zz++)for(int xx=x+2;xx<x+w-2;xx++){
                    if(!inside(xx,zz))continue;int i=xx+zz*this.w;
                    if(d.kind[i]!=1)continue;
                    // Pillars sit where the offset from the room corner is 2 mod 4. For a room at
                    // x=10 that is x=12, 16, 20. The two-cell margin stays dry, and every other
                    // floor cell becomes channel.
                    boolean p=Math.floorMod(xx-x,4)==2&&Math.floorMod(zz-z,4)==2;
                    d.channel[i]=!p;
                    if(p)d.props.put(i,column(V5Decor.mc("deepslate_bricks"),
                        V5Decor.mc("deepslate_bricks"),V5Decor.mc("deepslate_bricks"),
                        V5Decor.mc("deepslate_bricks"),V5Decor.mc("deepslate_bricks"),
                        V5Decor.mc("chiseled_deepslate")));
                }
            }
            List<Integer> peri=wallSide(d,x,z,w,h);
            String[] clutter;
            switch(t){
                case "gruft"->clutter=new String[]{
                    "shi_ti_1","shi_ti_5","sfz_ss","sfz_dishangxueye"};
                case "ueberlebendenlager"->clutter=new String[]{
                    "sleepingbag","scavbed","junkbed","sfz_gouhuo",
                    "fierbarrol_1","foodandwater","sfz_dengshanbao",
                    "sfz_mubanchuang","lightstick_1"};
                case "schmugglerlager"->clutter=new String[]{
                    "weaponboxbig_1","military_box_1","ammobox_1",
                    "sfz_csmuxiang","cardbox_1"};
                case "lazarett"->clutter=new String[]{
                    "medicalbed_1","infusionstand","operatabed",
                    "sfz_dakaideyiliaoxiang","hospitalpartitioncurtain_1"};
                case "funkraum"->clutter=new String[]{
                    "controlltable_1","electric_box_1","sfz_laoshishouyinji","sfz_fadianji"};
                case "labor"->clutter=new String[]{
                    "sfz_fushetong","operatabed","electric_box_1"};
                case "einsturzhalle"->clutter=new String[]{"sui_shi_dui","sfz_shizuandui","sfz_yiduizhuantou","deadpmc_2"};
                default->clutter=new String[]{"sfz_lajidai","sfz_ss"};
            }
            // Only these room types get a group key; the rest skip islands. Zone counts from 1, so
            // each room gets its own seeds (1401, 1402, …).
            String church=switch(t){case "ueberlebendenlager"->"lager";case "lazarett"->"kranke";
                case "schmugglerlager"->"bunker";case "funkraum","labor"->"werkstatt";default->null;};
            if(church!=null)islands(d,x,z,w,h,church,24,1400+zone);
            furnishZc(d,peri,clutter,2,1200+zone);
            switch(t){
                case "gruft"->{
                    for(int cell:peri){
                        long hh=hash(cell,zone,5L);
                        // Cells already holding a prop keep it. The cistern pillars and the
                        // clutter placed earlier win over later decoration.
                        if(d.props.containsKey(cell))continue;
                        int p=pick(hh,4);
                        d.props.put(cell,p==0?column(V5Decor.mc("bone_block","axis","y"),
                            V5Decor.mc("skeleton_skull","rotation",String.valueOf(pick(hh,16))))
                            :p==1?column(V5Decor.prop("remains_"+(1+pick(hh>>>3,9)),d.awayFromWall(cell)))
                            :p==2?column(V5Decor.mc("candle","lit","false","candles","3"))
                            :column(V5Decor.mc("cobweb")));
                    }
                }
                case "ueberlebendenlager"->{
                    furnishRoom(d,peri,new String[]{"bed","knapsack","foldingchair","table","woodencrate",
                        "ziptopcan","radio","bottle","firstaidkit","plasticbox"},2,200+zone,"barrel");
                    // lagerfeuer in der raummitte
                    int c=x+w/2+(z+h/2)*this.w;
                    // Placement needs a floor cell (kind 1) that is not channel and has no prop
                    // yet. The same rule applies in the mushroom and chapel branches.
                    if(d.kind[c]==1&&!d.channel[c]&&!d.props.containsKey(c))
                        d.props.put(c,column(V5Decor.mc("campfire","lit","false")));
                    lights(d,peri,1,"lantern");
                }
                case "schmugglerlager"->{
                    furnishRoom(d,peri,new String[]{"woodencrate","weaponbox","ammunitionbox","weapon_rack",
                        "oildrum","acrate","woodenpallets"},2,300+zone,"barrel");
                    lights(d,peri,1,"lantern");
                }
                case "zisterne"->{
                    furnishRoom(d,peri,new String[]{"trashbag","remains_6","bodybag"},3,700+zone,null);
                    lights(d,peri,1,"soul_lantern");
                }
                case "labor"->{
                    furnishRoom(d,peri,new String[]{"microscope","testtuberack","centrifuge","beaker","flask",
                        "petridish","constanttemperatureincubator","spectrophotometer",
                        "chemicalprotectiveclothing","medicalbox","bodybag","metalcabinet"},2,400+zone,null);
                    lights(d,peri,2,"lantern");
                }
                case "funkraum"->{
                    furnishRoom(d,peri,new String[]{"radio","broadcaster","wireless","monitor","crt","desk",
                        "office_chair","generator","electricbox"},2,500+zone,null);
                    lights(d,peri,1,"lantern");
                }
                case "lazarett"->{
                    furnishRoom(d,peri,new String[]{"medical_bed","stretcher","medicalbox","firstaidkit",
                        "bodybag","wheelchair","blood","drug"},2,600+zone,null);
                    lights(d,peri,1,"lantern");
                }
                case "einsturzhalle"->collapse(d,new V5Geometry.P(x+w/2.0,z+h/2.0),true);
                case "pilzkeller"->
                    {for(int zz=z;zz<z+h;zz++)for(int xx=x;xx<x+w;xx++){
                        if(!inside(xx,zz))continue;int i=xx+zz*this.w;
                        if(d.kind[i]!=1||d.channel[i]||d.props.containsKey(i))continue;
                        // The hash depends only on position, so the pattern repeats for the same
                        // coordinates. Of the six buckets, 0 and 1 are mushrooms, 2 is a stem only
                        // beside a wall, and the rest stay empty.
                        int p=pick(hash(xx,zz,88L),6);
                        if(p==0)d.props.put(i,column(V5Decor.mc("brown_mushroom")));
                        else if(p==1)d.props.put(i,column(V5Decor.mc("red_mushroom")));
                        else if(p==2&&d.byWall(i))d.props.put(i,column(
                            V5Decor.mc("mushroom_stem"),V5Decor.mc("brown_mushroom_block")));
                    }}
                case "kapelle"->{
                    lights(d,peri,1,"soul_lantern");
                    // altar an der nordwand, davor bankreihen in jeder zweiten zeile
                    int ax=x+w/2,az=z+1;
                    if(inside(ax,az)&&d.kind[ax+az*this.w]==1&&!d.channel[ax+az*this.w]
                            &&!d.props.containsKey(ax+az*this.w))
                        d.props.put(ax+az*this.w,column(V5Decor.mc("chiseled_stone_bricks"),
                            V5Decor.mc("candle","lit","false","candles","4")));
                    // Bench rows start two rows behind the altar and use every second row. The
                    // centre column x+w/2 is skipped to keep an aisle.
                    for(int zz=z+3;zz<z+h-1;zz+=2)for(int xx=x+1;xx<x+w-1;xx++){
                        if(xx==x+w/2||!inside(xx,zz))continue;int i=xx+zz*this.w;
                        if(d.kind[i]==1&&!d.channel[i]&&!d.props.containsKey(i))
                            d.props.put(i,column(V5Decor.mc("spruce_stairs","facing","south")));
                    }
                }
                default->furnishRoom(d,peri,new String[]{"trashbag","remains_6","bodybag"},3,700+zone,null);
            }
        }
    }

    /**
     * Air counts as natural only when the caller says channels are natural. Anything with a block
     * entity never counts.
     */
    static boolean natural(BlockState b,boolean channelIsNatural){
if(b.isAir())return channelIsNatural;
if(b.hasBlockEntity())return false;
return
                b.is(BlockTags.BASE_STONE_OVERWORLD)||b.is(BlockTags.DIRT)||
                b.is(BlockTags.SAND)||b.is(BlockTags.TERRACOTTA)||
                b.is(Blocks.GRAVEL)||b.is(Blocks.SANDSTONE)||b.is(Blocks.RED_SANDSTONE)||
                b.is(Blocks.CLAY)||b.is(Blocks.WATER)||b.is(Blocks.SNOW_BLOCK)||
                b.is(Blocks.PACKED_ICE)||b.is(Blocks.ICE)||
                b.is(BlockTags.COAL_ORES)||b.is(BlockTags.IRON_ORES)||
                b.is(BlockTags.COPPER_ORES)||b.is(BlockTags.GOLD_ORES)||
                b.is(BlockTags.REDSTONE_ORES)||b.is(BlockTags.LAPIS_ORES)||
                b.is(BlockTags.DIAMOND_ORES)||b.is(BlockTags.EMERALD_ORES)||
                b.is(Blocks.CALCITE)||b.is(Blocks.SMOOTH_BASALT)||
                b.is(Blocks.AMETHYST_BLOCK)||b.is(Blocks.MOSS_BLOCK)||
                b.is(Blocks.MUD)||b.is(Blocks.PACKED_MUD)||b.is(Blocks.POWDER_SNOW);
    }

    /**
     * This covers every block wallBlock can return. A new wall block must be added here too, or it
     * will not be recognised.
     */
    private static boolean ours(BlockState b){
        return b.is(Blocks.STONE_BRICKS)||b.is(Blocks.MOSSY_STONE_BRICKS)||
            b.is(Blocks.CRACKED_STONE_BRICKS)||b.is(Blocks.BRICKS)||
            b.is(Blocks.POLISHED_ANDESITE)||b.is(Blocks.MOSSY_COBBLESTONE)||
            b.is(Blocks.COBBLESTONE)||b.is(Blocks.DEEPSLATE_BRICKS)||
            b.is(Blocks.CRACKED_DEEPSLATE_BRICKS)||b.is(Blocks.COBBLED_DEEPSLATE)||
            b.is(Blocks.TUFF_BRICKS)||b.is(Blocks.MUD_BRICKS);
    }


    private BlockState wallBlock(Level d,int x,int y,int z,byte style){
        // Folding y into the hash makes walls vary by height as well. The thresholds read as
        // shares of 20. For style 4 that is 3 cracked, 3 cobbled, 2 mossy and 12 deepslate bricks.
        int c=pick(hash(x*31L+y,z,17L),20);
        return switch(style){
            // In style 1, the rows at or below the floor are always plain stone bricks.
            case 1->y<=d.floorY?mc("stone_bricks"):c<2?mc("mossy_stone_bricks")
                :c<4?mc("cracked_stone_bricks"):mc("bricks");
            case 2->c<3?mc("cracked_stone_bricks"):mc("polished_andesite");
            case 3->c<6?mc("mossy_cobblestone"):mc("cobblestone");
            case 4->c<3?mc("cracked_deepslate_bricks"):c<6?mc("cobbled_deepslate")
                :c<8?mc("mossy_cobblestone"):mc("deepslate_bricks");
            case 5->c<4?mc("mud_bricks"):c<6?mc("cracked_deepslate_bricks")
                :mc("tuff_bricks");
            default->c<4?mc("mossy_stone_bricks"):c<6?mc("cracked_stone_bricks")
                :mc("stone_bricks");
        };
    }

    private BlockState floorBlock(int x,int z,byte style){
        long h=hash(x,z,19L);
        return switch(style){
            case 1->pick(h,5)==0?mc("cracked_stone_bricks"):mc("polished_andesite");
            case 2->mc("stone");
            case 3->mc("spruce_planks");
            case 4,5->pick(h,4)==0?mc("mud"):mc("cobbled_deepslate");
            default->pick(h,6)==0?mc("mossy_stone_bricks"):mc("stone_bricks");
        };
    }

    private BlockState ceilingBlock(int x,int z,byte style){
        return switch(style){
            case 1->mc("bricks");
            case 2->mc("polished_andesite");
case 3->mc("spruce_planks");
            case 4,5->mc("deepslate_bricks");
            default->pick(hash(x,z,23L),7)==0?mc("mossy_stone_bricks"):mc("stone_bricks");
        };
    }

    /**
     * Returns true only if at least one block was written; chunks this writer does not reach
     * return false at once.
     */
    public boolean writeCurrentChunk(DtcV4MaterializationSessions.CurrentChunkContext c){
        Objects.requireNonNull(c,"current-chunk context");
        int cx=c.currentChunkPos().x,cz=c.currentChunkPos().z;
        if(!reachesChunk(cx,cz))return false;
        WorldGenRegion g=c.writeLevel();
        BlockPos.MutableBlockPos p=new BlockPos.MutableBlockPos();
        int n=0;
        for(int dz=0;dz<16;dz++)for(int dx=0;dx<16;dx++){
            int x=cx*16+dx,z=cz*16+dz;
            // World to grid coordinates. For example, originX=100 and x=103 give lx=3. Columns
            // outside the w×h grid are skipped.
            int lx=x-originX,lz=z-originZ;
            if(lx<0||lz<0||lx>=w||lz>=h)continue;
            int i=lx+lz*w;
// Order is the lower level, then the upper level, then links, shafts and stairs.
n+=writeColumn(g,p,lower,i,x,z);
            n+=writeColumn(g,p,upper,i,x,z);
            String link=levelLinks.get(i);
            // A link ladder climbs from just above the lower floor up to the upper floor.
            if(link!=null)n+=ladder(g,p,x,z,lower.floorY+1,upper.floorY,link,null);
            String sh=streetShafts.get(i);
            if(sh!=null){
                // If the copper trapdoor cannot be resolved, the spruce one is used. The shaft
                // ladder then runs from above the upper floor to one below ground.
                BlockState trap=mc("waxed_weathered_copper_trapdoor",
                    "half","top","open","false","facing",sh);
                if(trap==null)trap=mc("spruce_trapdoor",
                    "half","top","open","false","facing",sh);
                n+=ladder(g,p,x,z,upper.floorY+1,groundY-1,sh,trap);
            }
            List<int[]> sc=stairColumns.get(i);
            // s[0] indexes the stairs list; s[1] and s[2] are passed through.
            if(sc!=null)for(int[] s:sc)n+=stairColumn(g,p,stairs.get(s[0]),s[1],s[2],i,x,z);
        }
        return n>0;
    }

    public net.minecraft.world.level.block.state.BlockState designedAt(Level d,int x,int y,int z){
        // Takes grid-local x and z and converts them to world coordinates. Cells of kind 0 have no
        // design.
        return d.cellKind(x,z)==0?null:designed(d,x+z*w,originX+x,y,originZ+z);
    }

    private net.minecraft.world.level.block.state.BlockState designed(Level d,int i,int x,int y,int z){
        // The design spans floor-1 to ceil. With floorY 20 and height 3 that is y 19 to 24;
        // outside it the result is null.
        int floor=d.floorY,ceil=floor+d.height[i]+1;
        if(y<floor-1||y>ceil)return null;
        // Kind 2 is wall. Exit lights are keyed as i*16 plus the height above the floor, so cell 5
        // at floor+2 gives 82.
        if(d.kind[i]==2)return d.exitLights.contains(i*16L+(y-floor))?
            mc("verdant_froglight","axis","y"):wallBlock(d,x,y,z,d.style[i]);
        // Under a channel cell, the bed is mud for styles 4 and 5 and mossy cobblestone otherwise.
        if(y==floor-1)return d.channel[i]?mc(d.style[i]==4||d.style[i]==5?"mud":
            "mossy_cobblestone"):wallBlock(d,x,y,z,d.style[i]);
        if(y==floor)return d.channel[i]?Blocks.WATER.defaultBlockState():floorBlock(x,z,d.style[i]);
        if(y==ceil)return ceilingBlock(x,z,d.style[i]);
        int h=y-floor;
        var base=Blocks.AIR.defaultBlockState();
        // A hidden door fills the two blocks above the floor.
        if(d.hiddenDoors.contains(i)&&h<=2)base=mc("cracked_stone_bricks");
        BlockState[] lines=d.props.get(i);
        // lines[0] is the block directly above the floor. A prop replaces the hidden-door filler,
        // and heights past the array stay air.
        if(lines!=null&&h-1<lines.length&&lines[h-1]!=null)base=lines[h-1];
        return base;
    }
}
