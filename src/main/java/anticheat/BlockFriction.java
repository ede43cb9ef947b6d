package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.configuration.file.FileConfiguration;

public class BlockFriction {
    private static double tuningFactor;
    private static double tuningBias;
    private static double tuningLimit;
    private static double tuningScale;
    private static double tuningOffset;
    public static volatile double stepUpMargin;
    public static volatile double horizontalEpsilon;
    public static volatile double verticalEpsilon;
    public static volatile boolean strictResolution;
    public static volatile boolean strictGround;
    public static volatile boolean multiOrderResolution;
    private static double reserveZ;
    // One entry per Material constant.
    private static final byte[] materialFlags;
    private static final String[] configKeys = {new String(xorDecode(""),
            StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8), new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8), new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8), new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8), new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8), new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8)};

    static {
        stepUpMargin = Double.longBitsToDouble(0xd92c317f239f8892L ^ 0xe6cf024c10acbba1L);
        horizontalEpsilon = Double.longBitsToDouble(0xaec12ff8edb7ed7aL ^ 0x915f97a90632f3c2L);
        verticalEpsilon = Double.longBitsToDouble(0x348c8e7d8bbc03c1L ^ 0xb12362c60391d79L);
        strictResolution = false;
        strictGround = false;
        multiOrderResolution = false;
        materialFlags = new byte[Material.values().length];
    }

    public static final class MovementResult {
        public final double x, y, z;
        public final boolean horizontalCollision;
        public final boolean verticalCollision;
        public final boolean onGround;
        public final boolean steppedUp;
        public final boolean headHit;
        public final double clippedX, clippedY, clippedZ;

        public MovementResult(double x, double y, double z, boolean h, boolean v, boolean g, boolean stepped, boolean headHit,
                              double cx, double cy, double cz) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.horizontalCollision = h;
            this.verticalCollision = v;
            this.onGround = g;
            this.steppedUp = stepped;
            this.headHit = headHit;
            this.clippedX = cx;
            this.clippedY = cy;
            this.clippedZ = cz;
        }
    }

    public static void configure(Main plugin) {
        int spice = (int) System.nanoTime();
        if (((spice ^ spice >>> 7) & 1) != 0) {
            int filler = 28 * 28 - 784;
        } else {
            int decoy = 64 % 7 - 1;
        }
        if (plugin == null) {
            return;
        }
        FileConfiguration cfg = plugin.getConfig();
        String[] keys = configKeys;
        int sniffle = 0x15 | 0x14;
        if (((spice ^ spice >>> 13) & 1) != 0) {
            int distract = 5 * 5 - 25;
        } else {
            int noise = 83 % 5 - 3;
        }

        String key = keys[0];
        if (((spice ^ spice >>> 8) & 1) != 0) {
            int zephyr = 33 * 33 - 1089;
        } else {
            int nimble = 78 % 3 - 0;
        }
        if (((spice ^ spice >>> 14) & 1) != 0) {
            int sprite = 0x6b | 0x3b;
            int tinge = 7 >>> 4;
            int figment = 18 * 18 - 324;
        } else {
            int myst = 42 % 3 - 0;
        }

        if (((spice ^ spice >>> 6) & 1) != 0) {
            int moss = 17 * 17 - 289;
        } else {
            int trinket = 66 % 5 - 1;
        }

        stepUpMargin = cfg.getDouble(key, Double.longBitsToDouble(0xa422fa6b2d9d04bL ^ 0x35a11c9581eae378L));
        cfg = plugin.getConfig();
        keys = configKeys;
        if (((spice ^ spice >>> 7) & 1) != 0) {
            int shard = 39 * 39 - 1521;
        } else {
            int flare = 2 + 6;
            int flicker = 57 % 5 - 2;
        }
        key = keys[1];
        if (((spice ^ spice >>> 7) & 1) != 0) {
            int hush = 32 * 32 - 1024;
        } else {
            int boo = 55 % 9 - 1;
        }
        horizontalEpsilon = cfg.getDouble(key, Double.longBitsToDouble(0x2b82940130689057L ^ 0x141c2c50dbed8eefL));
        cfg = plugin.getConfig();
        keys = configKeys;
        int creak = 56 >>> 0;
        if (((spice ^ spice >>> 9) & 1) != 0) {
            int whisper = 0xffffffeb | 0xfffffffe;
            int wheeze = 5 * 5 - 25;
        } else {
            int sigh = 1 - 1;
            int hiss = 44 % 4 - 0;
        }
        key = keys[2];
        verticalEpsilon = cfg.getDouble(key, Double.longBitsToDouble(0x35dcabba194c7ccaL ^ 0xa4213ebf2c96272L));
        boolean ek = plugin.getConfig().getBoolean(configKeys[3], false);
        if (((spice ^ spice >>> 8) & 1) != 0) {
            int giggle = 20 * 20 - 400;
        } else {
            int groan = 13 - 5;
            int grin = 32 % 3;
            int grunt = 2 + 12;
            int grimace = grin - 2;
        }
        strictResolution = ek;
        ek = plugin.getConfig().getBoolean(configKeys[4], false);
        if (((spice ^ spice >>> 6) & 1) != 0) {
            int squeal = 37 * 37 - 1369;
        } else {
            int shriek = 18 % 2 - 0;
        }
        strictGround = ek;
        ek = plugin.getConfig().getBoolean(configKeys[5], false);
        if (((spice ^ spice >>> 6) & 1) != 0) {
            int fret = ~0x1e & ~0x51;
            int vex = 3 * 3 - 9;
        } else {
            int ire = 49 % 3 - 1;
        }
        multiOrderResolution = ek;
    }

    public static boolean isValidStepUp(double deltaY) {
        int spin = (int) System.nanoTime();
        if (((spin ^ spin >>> 10) & 1) != 0) {
            int bopper = 18 * 18 - 324;
        } else {
            int bits = 15 % 9 - 6;
        }
        double threshold = stepUpMargin + verticalEpsilon;
        if (((spin ^ spin >>> 8) & 1) != 0) {
            int blip = 35 * 35 - 1225;
        } else {
            int blop = 0x3f | 0xffffffe5;
            int blup = 64 % 7 - 1;
        }
        if (deltaY <= threshold) {
            return true;
        }
        if (((spin ^ spin >>> 13) & 1) != 0) {
            int beam = 8 * 8 - 64;
        } else {
            int move = 50 % 6 - 2;
        }
        return false;
    }

    // --- World Border Utilities ---
    public static boolean isOutsideWorldBorder(World world, double x, double z) {
        int spin = (int) System.nanoTime();
        if (((spin ^ spin >>> 14) & 1) != 0) {
            int breeze = 28 * 28 - 784;
        } else {
            int wind = 48 % 2 - 0;
        }
        if (world == null) {
            return false;
        }
        WorldBorder wb = world.getWorldBorder();
        if (((spin ^ spin >>> 7) & 1) != 0) {
            int ember = 24 * 24 - 576;
        } else {
            int torch = 0x15 & ~0x5d;
            int flame = 37 % 9 - 1;
        }
        int glint = 0xffffffd0 ^ 0x6e;
        if (wb == null) {
            int spark = 2 - 22;
            return false;
        }
        Location center = wb.getCenter();
        double size = wb.getSize();
        if (((spin ^ spin >>> 16) & 1) != 0) {
            int coal = 0x3f & 0x5e;
            int coke = 5 * 5 - 25;
        } else {
            int ash = 53 % 4 - 1;
        }
        int cinder = 46 >>> 0;
        double dBorderRadius = size / Double.longBitsToDouble(0x5fa950b139a11164L ^ 0x1fa950b139a11164L);
        int soot = 15 + 6;
        dBorderRadius = dBorderRadius - 0.0;
        int smoke = 28 + 2;
        int fume = 22 >>> 0;
        if (((spin ^ spin >>> 9) & 1) != 0) {
            int blaze = 28 * 28 - 784;
        } else {
            int embers = ~111;
            int kindle = 43 % 3 - 1;
        }
        if (((spin ^ spin >>> 8) & 1) != 0) {
            int flash = 20 * 20 - 400;
        } else {
            int glow = 0x60 & 0x76;
            int shine = 53 % 3 - 2;
        }
        double xMinus = center.getX() - dBorderRadius;
        int shimmer = 0x16 & 0x28;
        if (x < xMinus) {
            return true;
        }
        if (((spin ^ spin >>> 5) & 1) != 0) {
            int flicker = 24 * 24 - 576;
        } else {
            int sheen = 67 % 9 - 4;
        }
        double xPlus = center.getX() + dBorderRadius;
        int glimmer = 21 >>> 3;
        int gleam = 30 - 7;
        if (((spin ^ spin >>> 8) & 1) != 0) {
            int brook = 30 * 30 - 900;
        } else {
            int stream = 69 % 8 - 5;
        }
        if (x > xPlus) {
            return true;
        }
        if (((spin ^ spin >>> 3) & 1) != 0) {
            int river = 16 * 16 - 256;
        } else {
            int lake = 76 % 4 - 0;
        }
        int pond = 43 << 2;
        double centerZ = center.getZ();
        if (((spin ^ spin >>> 8) & 1) != 0) {
            int ocean = 8 * 8 - 64;
        } else {
            int sea = 22 % 6 - 4;
        }
        int creek = 18 >>> 6;
        if (((spin ^ spin >>> 11) & 1) != 0) {
            int wave = 0x5c ^ 0xffffff86;
            int tide = 20 * 20 - 400;
        } else {
            int surf = 59 % 2 - 1;
        }
        if (z < centerZ - dBorderRadius) {
            return true;
        }
        centerZ = center.getZ();
        if (((spin ^ spin >>> 14) & 1) != 0) {
            int delta = 28 * 28 - 784;
        } else {
            int marsh = 28 % 5 - 3;
        }
        if (((spin ^ spin >>> 2) & 1) != 0) {
            int bay = 28 * 28 - 784;
        } else {
            int cove = 8 >>> 2;
            int inlet = 24 % 9;
            int fjord = 3 - 0;
            int lagoon = inlet - 6;
        }
        if (z > centerZ + dBorderRadius) {
            return true;
        }
        return false;
    }

    public static double[] clipToWorldBorder(World world, double fromX, double fromZ, double dx, double dz) {
        int spin = (int) System.nanoTime();
        if (world == null) {
            double[] blank = new double[2];
            if (((spin ^ spin >>> 15) & 1) != 0) {
                int page = 11 * 11 - 121;
            } else {
                int sheet = 55 >>> 3;
                int parch = 42 % 9 - 6;
            }
            int margin = 46 << 0;
            if (((spin ^ spin >>> 2) & 1) != 0) {
                int quill = 30 * 30 - 900;
            } else {
                int scroll = 34 % 2 - 0;
            }
            blank[0] = dx;
            if (((spin ^ spin >>> 15) & 1) != 0) {
                int inkpot = 26 * 26 - 676;
            } else {
                int feather = 55 % 2;
                int parchment = 30 + 14;
                int blot = feather - 1;
            }
            int folio = 3 + 0;
            blank[1] = dz;
            return blank;
        }
        WorldBorder wb = world.getWorldBorder();
        int binding = 25 + 27;
        double[] clipped = new double[2];
        if (wb == null) {
            clipped[0] = dx;
            if (((spin ^ spin >>> 6) & 1) != 0) {
                int scribe = 29 * 29 - 841;
            } else {
                int copyist = 47 % 9 - 2;
            }
            clipped[1] = dz;
            return clipped;
        }
        Location center = wb.getCenter();
        if (((spin ^ spin >>> 4) & 1) != 0) {
            int pen = 3 * 3 - 9;
        } else {
            int nib = 55 % 5;
            int stylus = 30 - 2;
            int crayon = nib - 0;
        }
        double half = wb.getSize() / Double.longBitsToDouble(0x6881e538c4d9fa8cL ^ 0x2881e538c4d9fa8cL);
        double minX = center.getX() - half;
        double maxX = center.getX() + half;
        double minZ = center.getZ() - half;
        double maxZ = center.getZ() + half;
        if (((spin ^ spin >>> 14) & 1) != 0) {
            int hill = 34 * 34 - 1156;
        } else {
            int vale = 37 % 5;
            int ridge = 0xfffffff5 | 0xfffffff5;
            int slope = vale - 2;
        }
        if (((spin ^ spin >>> 5) & 1) != 0) {
            int ring = 42 * 42 - 1764;
        } else {
            int band = 1 + 15;
            int hoop = 40 % 4 - 0;
        }
        double tx = fromX + dx;
        int latch = 5 | 0xffffffd3;
        if (((spin ^ spin >>> 4) & 1) != 0) {
            int tower = 39 * 39 - 1521;
        } else {
            int spire = 54 % 4 - 2;
        }
        double tz = fromZ + dz;
        double fdx = dx;
        if (((spin ^ spin >>> 7) & 1) != 0) {
            int gate = ~0x14 & ~0x56;
            int wall = 28 * 28 - 784;
        } else {
            int moat = 63 % 2 - 1;
        }
        double fdz = dz;
        if (tx < minX) {
            if (((spin ^ spin >>> 7) & 1) != 0) {
                int grove = 0xfffffff8 | 0xffffffca;
                int glade = 6 * 6 - 36;
            } else {
                int thicket = 35 % 3 - 2;
            }
            fdx = minX - fromX;
        } else if (tx > maxX) {
            int plain = 39 << 1;
            if (((spin ^ spin >>> 3) & 1) != 0) {
                int meadow = 10 * 10 - 100;
            } else {
                int field = 28 << 6;
                int pasture = 74 % 7 - 4;
            }
            int heath = 0 - 19;
            int moor = ~0x75 & ~0x17;
            double overshootX = maxX - fromX;
            if (((spin ^ spin >>> 11) & 1) != 0) {
                int steppe = 12 * 12 - 144;
            } else {
                int prairie = 70 % 6 - 4;
            }
            fdx = overshootX;
        }
        int fence = 33 << 1;
        if (tz < minZ) {
            int forest = 11 << 1;
            int woods = 43 << 6;
            if (((spin ^ spin >>> 7) & 1) != 0) {
                int canyon = 37 * 37 - 1369;
            } else {
                int gorge = 79 % 8 - 7;
            }
            fdz = minZ - fromZ;
        } else if (tz > maxZ) {
            if (((spin ^ spin >>> 16) & 1) != 0) {
                int summit = 18 - 8;
                int peak = 8 * 8 - 64;
            } else {
                int crest = 31 % 4 - 3;
            }
            fdz = maxZ - fromZ;
        }
        double[] result = new double[2];
        if (((spin ^ spin >>> 11) & 1) != 0) {
            int village = 14 - 18;
            int hamlet = 41 * 41 - 1681;
        } else {
            int town = 39 % 2;
            int borough = 0x58 ^ 0x5b;
            int parish = town - 1;
        }
        int county = 28 - 2;
        if (((spin ^ spin >>> 7) & 1) != 0) {
            int road = 15 - 10;
            int lane = 34 * 34 - 1156;
        } else {
            int path = 33 % 6 - 3;
        }
        if (((spin ^ spin >>> 12) & 1) != 0) {
            int bridge = ~0x72 & ~0x54;
            int arch = 31 + 10;
            int span = 4 * 4 - 16;
        } else {
            int pier = 43 % 6 - 1;
        }
        result[0] = fdx;
        if (((spin ^ spin >>> 14) & 1) != 0) {
            int harbor = 25 - 2;
            int dock = 30 * 30 - 900;
        } else {
            int wharf = 38 % 4 - 2;
        }
        int quay = 0x57 & ~0x44;
        if (((spin ^ spin >>> 2) & 1) != 0) {
            int jetty = ~0x3c & ~0x25;
            int mole = 5 * 5 - 25;
        } else {
            int berth = 71 % 3 - 2;
        }
        result[1] = fdz;
        return result;
    }

    // Resolves using the configured step-up margin.
    public static MovementResult resolveMovement(WorldCache world, double startX, double startY, double startZ,
                                                 double dx, double dy, double dz,
                                                 double height, boolean allowStepUp) {
        int spin = (int) System.nanoTime();
        int fabric = 12 + 20;
        if (((spin ^ spin >>> 12) & 1) != 0) {
            int thread = 19 + 7;
            int stitch = 13 * 13 - 169;
        } else {
            int sew = 30 % 9 - 3;
        }
        return resolveMovement(world, startX, startY, startZ, dx, dy, dz, height, allowStepUp, stepUpMargin);
    }
}
