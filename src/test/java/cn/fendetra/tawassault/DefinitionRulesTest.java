/*
 * Checks how AssaultDefinition.parse turns JSON into a definition. The cases cover defaults for
 * missing fields, clamping of numbers, lenient enum names, the order of spawn distances, rejection
 * of broken input, and the forms accepted for equipment, NBT and text. Helpers write the JSON with
 * single quotes for readability, and every case parses under the id t:d.
 */
package cn.fendetra.tawassault;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import cn.fendetra.tawassault.AssaultDefinition.*;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.BossEvent.BossBarColor;
import net.minecraft.world.entity.EquipmentSlot;
import org.junit.jupiter.api.Test;

class DefinitionRulesTest {
    static final String WAVES = "'waves':[{'entries':[{'entity':'minecraft:zombie'}]}]";

    static AssaultDefinition parse(String body) {
        // Single quotes become double quotes and backticks become single quotes, so a JSON string
        // can still hold an apostrophe, as in Captain`s Diamond below.
        String json = ("{" + body + "}").replace('\'', '"').replace('`', '\'');
        return AssaultDefinition.parse(new ResourceLocation("t", "d"), JsonParser.parseString(json).getAsJsonObject());
    }

    static SpawnEntry entry(String fields) {
        // The given fields follow the entity of the only entry in the only wave.
        return parse("'waves':[{'entries':[{'entity':'minecraft:zombie'," + fields + "}]}]").waves().get(0).entries().get(0);
    }

    @Test
    void missingFieldsTakeDefaults() {
        AssaultDefinition d = parse(WAVES);
        assertEquals(List.of(240, 18000, 2400, true), List.of(d.range(), d.totalTimeoutTicks(), d.noPlayerTimeoutTicks(), d.cleanupOnFailure()));
        assertEquals(new SpawnSettings(160, 232, 16, 16, 24, 1, 14, 10, 8, 400), d.spawn());
        assertEquals(new AiSettings(600, 600, 120, 40, 6, 18.0, 1.15, 1, 100.0, 0.4, 1.0, 0.8, 0.14, 0.08, 0.25, 30.0, 30.0, 600), d.ai());
        Wave wave = d.waves().get(0);
        assertEquals(List.of(600, 7200, TimeoutAction.ADVANCE, List.of()), List.of(wave.prepareTicks(), wave.timeoutTicks(), wave.timeoutAction(), wave.rewards()));
        assertEquals(new IntRange(1, 1), wave.entries().get(0).count());
        assertTrue(wave.entries().get(0).nbt().m_128456_());
        assertEquals(List.of("Assault", "The assault has been defeated."), List.of(d.display().title().getString(), d.display().victoryMessage().getString()));
    }

    @Test
    void numbersAreClampedToTheirBounds() {
        // Low values are raised: range 1 to 16, total_timeout_ticks -5 to 200, squad_size 0 to 1,
        // navigation_speed 0 to 0.1, prepare_ticks -1 to 0, and count 0 to 1..1. schema_version 0
        // is accepted.
        AssaultDefinition low = parse("'schema_version':0,'range':1,'total_timeout_ticks':-5,'ai':{'squad_size':0,'navigation_speed':0},"
                + "'waves':[{'prepare_ticks':-1,'entries':[{'entity':'minecraft:zombie','count':0}]}]");
        assertEquals(List.of(16, 200, 1, 0.1, 0, new IntRange(1, 1)), List.of(low.range(), low.totalTimeoutTicks(), low.ai().squadSize(),
                low.ai().navigationSpeed(), low.waves().get(0).prepareTicks(), low.waves().get(0).entries().get(0).count()));
        // High values are lowered: range 1000 to 300, 9999999 to 720000, squad_size 99 to 64,
        // speed 9 to 4.0, and prepare_ticks 99999 to 72000. A min of 5000 becomes 1024 with max
        // following it, and a max of 2 below min 5 is raised to 5.
        AssaultDefinition high = parse("'range':1000,'total_timeout_ticks':9999999,'ai':{'squad_size':99,'navigation_speed':9},"
                + "'waves':[{'prepare_ticks':99999,'entries':[{'entity':'minecraft:zombie','count':{'min':5000}},{'entity':'minecraft:bee','count':{'min':5,'max':2}}]}]");
        List<SpawnEntry> entries = high.waves().get(0).entries();
        assertEquals(List.of(300, 720000, 64, 4.0, 72000, new IntRange(1024, 1024), new IntRange(5, 5)), List.of(high.range(), high.totalTimeoutTicks(),
                high.ai().squadSize(), high.ai().navigationSpeed(), high.waves().get(0).prepareTicks(), entries.get(0).count(), entries.get(1).count()));
    }

    @Test
    void unknownNamesFallBackAndKnownOnesIgnoreCase() {
        String template = "'display':{'bossbar_color':'%s'},'waves':[{'timeout_action':'%s','entries':[{'entity':'minecraft:zombie'}],"
                + "'rewards':[{'item':'minecraft:diamond','delivery':'%s'}]}]";
        // Unknown names teal, explode and nowhere fall back to RED, ADVANCE and PARTICIPANTS,
        // while lowercase known names still match their constants.
        for (List<?> c : List.<List<?>>of(List.of("teal", "explode", "nowhere", BossBarColor.RED, TimeoutAction.ADVANCE, Delivery.PARTICIPANTS),
                List.of("blue", "fail", "center", BossBarColor.BLUE, TimeoutAction.FAIL, Delivery.CENTER))) {
            AssaultDefinition d = parse(String.format(template, c.get(0), c.get(1), c.get(2)));
            Wave wave = d.waves().get(0);
            assertEquals(c.subList(3, 6), List.of(d.display().bossbarColor(), wave.timeoutAction(), wave.rewards().get(0).delivery()));
        }
    }

    @Test
    void spawnDistancesStayWithinRangeAndInOrder() {
        // min_distance is held between 8 and range, and max_distance between min_distance and
        // range. So 100 and 10 under range 40 both become 40, 1 becomes 8, and the defaults 160
        // and 232 shrink to 16 under range 16.
        assertEquals(List.of(40, 40), distances("'range':40,'spawn':{'min_distance':100,'max_distance':10}"));
        assertEquals(List.of(8, 100), distances("'range':100,'spawn':{'min_distance':1,'max_distance':500}"));
        assertEquals(List.of(16, 16), distances("'range':16"));
    }

    static List<Integer> distances(String fields) {
        SpawnSettings spawn = parse(fields + "," + WAVES).spawn();
        return List.of(spawn.minDistance(), spawn.maxDistance());
    }

    @Test
    void brokenDefinitionsAreRejected() {
        // Each body must fail: no waves, empty waves, a wave without entries, schema_version 2, an
        // entry without entity, unparseable SNBT, and an equipment piece without an item.
        for (String body : List.of("'range':64", "'waves':[]", "'waves':[{'entries':[]}]", "'schema_version':2," + WAVES,
                "'waves':[{'entries':[{'count':1}]}]", "'waves':[{'entries':[{'entity':'minecraft:zombie','nbt':'{a:'}]}]",
                "'waves':[{'entries':[{'entity':'minecraft:zombie','equipment':{'head':{'count':1}}}]}]")) {
            assertThrows(JsonParseException.class, () -> parse(body), body);
        }
    }

    @Test
    void equipmentWithUnknownSlotIsDropped() {
        // tail is no slot name, so that piece is dropped without failing the parse, unlike a piece
        // missing its item.
        SpawnEntry entry = entry("'equipment':{'tail':{'item':'minecraft:diamond'},'mainhand':{'item':'minecraft:iron_sword'}},'tags':['x']");
        assertEquals(Set.of(EquipmentSlot.MAINHAND), entry.equipment().keySet());
        assertEquals("minecraft:iron_sword", entry.equipment().get(EquipmentSlot.MAINHAND).item().toString());
        assertEquals(List.of("x"), entry.tags());
    }

    @Test
    void nbtReadsFromSnbtStringOrJsonObject() throws Exception {
        assertEquals(TagParser.m_129359_("{Health:5.0f,Tags:[a]}"), entry("'nbt':'{Health:5.0f,Tags:[a]}'").nbt());
        // A JSON object turns into the same tag its SNBT text would give.
        assertEquals(TagParser.m_129359_("{Count:3,display:{Name:n}}"), entry("'nbt':{'Count':3,'display':{'Name':'n'}}").nbt());
        assertEquals(TagParser.m_129359_("{display:{Name:\"Captain's Diamond\"}}"), entry("'nbt':{'display':{'Name':'Captain`s Diamond'}}").nbt());
    }

    @Test
    void messagesReadAsTextObjectOrArray() {
        Display display = parse("'display':{'title':'Plain','start_message':{'text':'A','extra':[{'text':'B'}]},'wave_message':['C',{'text':'D'}]},"
                + WAVES).display();
        assertEquals(List.of("Plain", "AB", "CD"), List.of(display.title().getString(), display.startMessage().getString(), display.waveMessage().getString()));
    }
}
