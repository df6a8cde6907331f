// Stand-in for Paper's org.bukkit.util.Transformation: translation, rotations and scale of a display entity.
package org.bukkit.util;

import org.joml.*;

public record Transformation(Vector3f getTranslation, Quaternionf getLeftRotation, Vector3f getScale, Quaternionf getRightRotation) {
}
