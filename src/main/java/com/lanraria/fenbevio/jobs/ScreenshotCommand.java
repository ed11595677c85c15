package com.lanraria.fenbevio.jobs;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.util.ScreenshotManager;

import java.lang.reflect.Type;

/**
 * Sends a captured screenshot (the images of every display) to the server.
 */
public class ScreenshotCommand extends ClientCommandBase {

    public static final String MethodName = "sendScreenshot";

    private final ScreenshotManager.ScreenshotInfo screenshot;

    public ScreenshotCommand(ScreenshotManager.ScreenshotInfo screenshot) {
        super(MethodName, 1);
        if (screenshot == null)
            throw new IllegalArgumentException("screenshot is null");
        this.screenshot = screenshot;
    }

    @Override
    public ClientCommandData GetData() {
        return new ClientCommandData(MethodName, screenshot);
    }

    @Override
    public Type GetResultType() {
        return new TypeToken<ClientCommandResult>() {}.getType();
    }
}
