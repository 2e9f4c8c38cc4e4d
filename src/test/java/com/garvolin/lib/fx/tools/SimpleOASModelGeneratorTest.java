package com.garvolin.lib.fx.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleOASModelGeneratorTest {

    @Test
    void jsonGivesModelClassesThatCompileAndReadIt(@TempDir Path dir) throws Exception {
        Path json = Files.writeString(dir.resolve("sample.json"), "{\"name\":\"PSU\",\"channels\":2,\"serial\":12345678901,"
                + "\"enabled\":true,\"ratings\":[5,10],\"output\":{\"voltage\":24.5,\"output\":{\"on\":true}},\"alarms\":[{\"code\":1}],"
                // Keys that are no Java names, and a class holding one of its own name.
                + "\"x-vendor\":\"PSU\",\"/status\":{\"200\":{\"default\":{\"content\":{\"code\":1}}}}}");
        Path out = dir.resolve("out");
        // The window's Generate button calls this with the chosen file and folder.
        Method generate = SimpleOASModelGenerator.class.getDeclaredMethod("generateModels", File.class, File.class);
        generate.setAccessible(true);
        generate.invoke(new SimpleOASModelGenerator(), json.toFile(), out.toFile());

        String root = Files.readString(out.resolve("api/core/OpenAPI.java"));
        for (String field : new String[] {"String name;", "int channels;", "long serial;", "boolean enabled;",
                "List<Integer> ratings;", "Output output;", "List<AlarmsItem> alarms;"})
            assertTrue(root.contains("public " + field), root);
        assertTrue(Files.readString(out.resolve("api/core/openapi/Output.java")).contains("public double voltage;"));

        List<String> args = new ArrayList<>(List.of("-d", dir.resolve("classes").toString(), "-cp",
                Path.of(JsonProperty.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString()));
        try (Stream<Path> files = Files.walk(out)) {
            files.filter(f -> f.toString().endsWith(".java")).forEach(f -> args.add(f.toString()));
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.resolve("classes").toUri().toURL()}, getClass().getClassLoader())) {
            Object model = new ObjectMapper().readValue(json.toFile(), loader.loadClass("api.core.OpenAPI"));
            Object output = model.getClass().getField("output").get(model);
            assertEquals(24.5, output.getClass().getField("voltage").get(output));
        }
    }
}
