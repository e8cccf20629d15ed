// The wet material of a block entity's Flywheel visual (client/WetFlywheelModels.SHADERS). The alpha of an
// opaque vertex carries the block entity's wet code (geometry/WetPartCode): alpha = (255 - code) / 255.
// A wet side is darkened as geometry/BlockWet.factor does.
const float TOP_DARK = 0.18;
const float SIDE_DARK = 0.1;
const float STEPS = 4.0;

void flw_materialVertex() {
    int code = int(round(255.0 - flw_vertexColor.a * 255.0));
    if (code > 0) {
        int step = ((code - 1) & 3) + 1;
        int sides = (code - 1) >> 2;
        vec3 n = flw_vertexNormal;
        vec3 size = abs(n);
        // The side bit of the face the normal points to: up 1, north (-z) 2, south 4, west (-x) 8, east 16;
        // a bottom face is never wet.
        int side;
        if (size.y >= size.x && size.y >= size.z) side = n.y > 0.0 ? 1 : 0;
        else if (size.z >= size.x) side = n.z < 0.0 ? 2 : 4;
        else side = n.x < 0.0 ? 8 : 16;
        if ((sides & side) != 0) {
            flw_vertexColor.rgb *= 1.0 - (side == 1 ? TOP_DARK : SIDE_DARK) * float(step) / STEPS;
        }
    }
    flw_vertexColor.a = 1.0;
}
