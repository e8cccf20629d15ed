// Test placeholder: the fragment source of FlywheelTest's glass material, only found and read.
