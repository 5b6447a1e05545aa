/*
 * Limits drawing to pixels whose stencil value equals a given reference, without writing the
 * stencil, for the life of a try-with-resources block. The fields capture the stencil state of
 * both faces when the object is created, and close() puts that state back. currentReference()
 * finds a reference already in use that callers can pass to the constructor.
 */
package dev.veltalio;

import static org.lwjgl.opengl.GL33C.*;

/** Restricts drawing to an existing stencil mask and restores the previous stencil state on close. */
public final class ExternalScopeMask implements AutoCloseable {
    /**
     * Field initializers run before the constructor body, so these record the state before it is
     * changed.
     */
    private final boolean enabled = glIsEnabled(GL_STENCIL_TEST);
    private final int frontFunc = glGetInteger(GL_STENCIL_FUNC);
    private final int frontRef = glGetInteger(GL_STENCIL_REF);
    private final int frontValue = glGetInteger(GL_STENCIL_VALUE_MASK);
    private final int frontWrite = glGetInteger(GL_STENCIL_WRITEMASK);
    private final int backFunc = glGetInteger(GL_STENCIL_BACK_FUNC);
    private final int backRef = glGetInteger(GL_STENCIL_BACK_REF);
    private final int backValue = glGetInteger(GL_STENCIL_BACK_VALUE_MASK);
    private final int backWrite = glGetInteger(GL_STENCIL_BACK_WRITEMASK);

    /**
     * Accepts 1 to 254; 0 and 255 are rejected.
     */
    public static boolean valid(int reference) {
        return reference > 0 && reference < 255;
    }

    /** Returns the active equal-test stencil reference, or 0 when none is usable. */
    public static int currentReference() {
        // Both faces must use an equal test, otherwise the result is 0.
        if (!glIsEnabled(GL_STENCIL_TEST) || glGetInteger(GL_STENCIL_FUNC) != GL_EQUAL
                || glGetInteger(GL_STENCIL_BACK_FUNC) != GL_EQUAL) {
            return 0;
        }
        // The effective reference is the ref ANDed with the value mask, and it must match on both
        // faces.
        int front = glGetInteger(GL_STENCIL_REF) & glGetInteger(GL_STENCIL_VALUE_MASK);
        int back = glGetInteger(GL_STENCIL_BACK_REF) & glGetInteger(GL_STENCIL_BACK_VALUE_MASK);
        return front == back && valid(front) ? front : 0;
    }

    public ExternalScopeMask(int reference) {
        // Throws before any GL state is touched.
        if (!valid(reference)) throw new IllegalArgumentException("Invalid scope stencil");
        glEnable(GL_STENCIL_TEST);
        glStencilFunc(GL_EQUAL, reference, 0xFF);
        // Write mask 0 tests the stencil without changing it.
        glStencilMask(0);
    }

    @Override public void close() {
        glStencilFuncSeparate(GL_FRONT, frontFunc, frontRef, frontValue);
        glStencilMaskSeparate(GL_FRONT, frontWrite);
        glStencilFuncSeparate(GL_BACK, backFunc, backRef, backValue);
        glStencilMaskSeparate(GL_BACK, backWrite);
        // The test is turned off only if it was off beforehand.
        if (!enabled) glDisable(GL_STENCIL_TEST);
    }
}
