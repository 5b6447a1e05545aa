// Stand-in for Iris's public API (IrisApi): its one instance and whether a shader pack is in use, which the host sets.
package net.irisshaders.iris.api.v0;

public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    /** Whether a shader pack is loaded and on; the host switches packs by setting it. */
    public boolean shaderPackInUse;

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return shaderPackInUse; }
}
