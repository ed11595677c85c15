package com.lanraria.objectmodel.system;

public final class SystemConstants {
}
