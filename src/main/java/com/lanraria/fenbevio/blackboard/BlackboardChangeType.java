package com.lanraria.fenbevio.blackboard;

public enum BlackboardChangeType {
    AddOrModify,
    Remove,
    Expired
}
