package com.veltanex.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Native voice bridge, exposed as the "VeltanexVoice" plugin; the page calls none of its methods yet. */
@CapacitorPlugin(name = "VeltanexVoice")
public class VoicePlugin extends Plugin {
}
