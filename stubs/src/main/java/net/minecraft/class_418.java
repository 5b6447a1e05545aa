// Stand-in for Minecraft's death screen (class_418): title, cause, and respawn and quit buttons that wake 20 ticks after it opens.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_418 extends class_437 {
    private final class_2561 message;
    private final List<class_4185> field_33809 = new ArrayList<>();
    /** Ticks since the screen was built. */
    private int field_2451;

    public class_418(class_2561 message, boolean hardcore) {
        super(class_2561.method_43471(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.message = message;
    }

    @Override protected void method_25426() {
        field_2451 = 0;
        field_33809.clear();
        // Minecraft's hardcore screen offers a spectate button here, and its respawn only asks the
        // server; this stub always shows respawn and closes at once.
        field_33809.add(method_37063(class_4185.method_46430(class_2561.method_43471("deathScreen.respawn"), b -> {
            field_22787.field_1724.respawn();
            field_22787.method_1507(null);
        }).method_46434(field_22789 / 2 - 100, field_22790 / 4 + 72, 200, 20).method_46431()));
        // Quits with no confirmation in every mode, where Minecraft asks first unless hardcore.
        field_33809.add(method_37063(class_4185.method_46430(class_2561.method_43471("deathScreen.titleScreen"), b -> {
            field_22787.disconnect();
            field_22787.method_1507(null);
        }).method_46434(field_22789 / 2 - 100, field_22790 / 4 + 96, 200, 20).method_46431()));
        for (class_4185 button : field_33809) button.field_22763 = false;
    }

    @Override public void method_25393() {
        if (++field_2451 == 20) for (class_4185 button : field_33809) button.field_22763 = true;
    }

    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        g.method_25294(0, 0, field_22789, field_22790, 0x80602020);
        g.method_51448().method_22903();
        g.method_51448().method_22905(2, 2, 1);
        g.method_27534(field_22793, field_22785, field_22789 / 4, 30, 0xFFFFFFFF);
        g.method_51448().method_22909();
        if (message != null) g.method_27534(field_22793, message, field_22789 / 2, 85, 0xFFFFFFFF);
        super.method_25394(g, mouseX, mouseY, partialTick);
    }

    @Override public boolean method_25402(double mouseX, double mouseY, int button) { return super.method_25402(mouseX, mouseY, button); }

    /** The player has to choose. */
    @Override public boolean closesOnEscape() { return false; }
}
