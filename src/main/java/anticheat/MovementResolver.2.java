package anticheat;

public class MovementResolver {

    private static final double COLLISION_EPSILON = 1.0E-7;

    private static double moveAlongX(BlockView world, double px, double py, double pz, double dx, double height) {
        double offset = clipMovement(world, px, py, pz, dx, 0, 0, height, 0);

        return px + offset;
    }

    private static double moveAlongZ(BlockView world, double px, double py, double pz, double dz, double height) {
        double offset = clipMovement(world, px, py, pz, 0, 0, dz, height, 2);

        return pz + offset;
    }

    private static double moveAlongY(BlockView world, double px, double py, double pz, double dy, double height) {
        double offset = clipMovement(world, px, py, pz, 0, dy, 0, height, 1);

        return py + offset;
    }

    // Limits a move along one axis (0 = X, 1 = Y, anything else = Z) so the player box stops at the block box.
    public static double clipAxis(
            double pMinX, double pMaxX, double pMinY, double pMaxY, double pMinZ, double pMaxZ,
            double bMinX, double bMaxX, double bMinY, double bMaxY, double bMinZ, double bMaxZ,
            int axis, double move) {
        if (axis == 0) {
            if (!(pMaxY <= bMinY || pMinY >= bMaxY) && !(pMaxZ <= bMinZ || pMinZ >= bMaxZ)) {
                // Only a box whose max face is at or behind the block's min face (within 1e-7) is
                // clipped; one already sunk deeper keeps its full move. Example: pMaxX 0.7, bMinX
                // 1.0, move 0.5 returns 0.3.
                if (move > 0.0 && pMaxX <= bMinX + COLLISION_EPSILON) {
                    // Inside the epsilon this is slightly negative, pulling the box back onto the
                    // face.
                    double allowed = bMinX - pMaxX;
                    if (allowed < move) return allowed;
                } else if (move < 0.0 && pMinX >= bMaxX - COLLISION_EPSILON) {
                    double allowed = bMaxX - pMinX;
                    if (allowed > move) return allowed;
                }
            }
            return move;
        } else if (axis == 1) {
            // Faces that only touch don't count as overlap, so sliding along a block's side isn't
            // stopped.
            if (pMaxX <= bMinX || pMinX >= bMaxX) return move;
            if (pMaxZ <= bMinZ || pMinZ >= bMaxZ) return move;

            if (move > 0.0 && pMaxY <= bMinY + COLLISION_EPSILON) {
                double allowed = bMinY - pMaxY;
                if (allowed < move) return allowed;
            } else if (move < 0.0 && pMinY >= bMaxY - COLLISION_EPSILON) {
                double allowed = bMaxY - pMinY;
                if (allowed > move) return allowed;
            }
            return move;
        } else {
            if (pMaxX <= bMinX || pMinX >= bMaxX) return move;
            if (pMaxY <= bMinY || pMinY >= bMaxY) return move;

            if (move > 0.0 && pMaxZ <= bMinZ + COLLISION_EPSILON) {
                double allowed = bMinZ - pMaxZ;
                if (allowed < move) return allowed;
            } else if (move < 0.0 && pMinZ >= bMaxZ - COLLISION_EPSILON) {
                double allowed = bMaxZ - pMinZ;
                if (allowed > move) return allowed;
            }
        }
        return move;
    }
}
