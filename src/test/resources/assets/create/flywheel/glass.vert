// Test placeholder: the vertex source of FlywheelTest's glass material, only found and read.
