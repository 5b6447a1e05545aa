// Stand-in for Minecraft's BlockGetter (class_1922): block, fluid and ray cast queries on a level.
package net.minecraft;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);

    class_3610 method_8316(class_2338 pos);

    class_3965 method_17742(class_3959 context);
}
