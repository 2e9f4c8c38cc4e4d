/*
 * Generates Java model classes from a JSON document through a small JavaFX window where the user
 * picks the input file, output folder and base package. On Generate, Jackson reads the tree.
 * processNode turns the root into class OpenAPI in <base>.core, and each nested object, or the
 * first element of an array of objects, into its own class in a subpackage named after the
 * lowercased parent class. Field types come from the sample values present, not from schema
 * definitions. Sources collect in an insertion-ordered map keyed by fully qualified name, which
 * generateModels then writes into matching package folders.
 */
package com.garvolin.lib.fx.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.lang.model.SourceVersion;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class SimpleOASModelGenerator extends Application {

    /**
     * Set by the choosers; null until chosen, and reset to null when a dialog is cancelled, which
     * the Generate handler rejects.
     */
    private File inputSpecFile;
    private File outputDirectory;

    private static final String DEFAULT_BASE_PACKAGE = "api";
    /**
     * Read by processNode during generation and refreshed from the text field on every Generate
     * click.
     */
    private String basePackage = DEFAULT_BASE_PACKAGE;

    @Override
    public void start(Stage stage) {
        stage.setTitle("OpenAPI 3.0 Model Generator");

        // The choosers start in ~/Downloads, or in the home folder where there is none (a missing
        // initial folder makes the choosers throw).
        File downloads = new File(System.getProperty("user.home"), "Downloads");
        File defaultDir = downloads.isDirectory() ? downloads : new File(System.getProperty("user.home"));

        Button selectFileBtn = new Button("Select OpenAPI JSON File");
        Button selectOutputBtn = new Button("Select Output Folder");
        Button generateBtn = new Button("Generate Java Models");
        TextField packageInput = new TextField(basePackage);
        packageInput.setPromptText("Base Package (e.g., api)");

        selectFileBtn.setOnAction(e -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Choose OpenAPI JSON File");
            fileChooser.setInitialDirectory(defaultDir);
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON", "*.json"));
            inputSpecFile = fileChooser.showOpenDialog(stage);
        });

        selectOutputBtn.setOnAction(e -> {
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle("Choose Output Directory");
            dirChooser.setInitialDirectory(defaultDir);
            outputDirectory = dirChooser.showDialog(stage);
        });

        generateBtn.setOnAction(e -> {
            if (inputSpecFile == null || outputDirectory == null) {
                showAlert(Alert.AlertType.ERROR, "Please select both a JSON file and output folder.");
                return;
            }
            // Blank input falls back to "api"; other text is used as typed.
            basePackage = packageInput.getText().trim().isEmpty() ? DEFAULT_BASE_PACKAGE : packageInput.getText().trim();
            try {
                // Runs on the JavaFX thread, so the window is unresponsive until all files are
                // written.
                generateModels(inputSpecFile, outputDirectory);
                showAlert(Alert.AlertType.INFORMATION, "Model generation complete!");
            } catch (Exception ex) {
                showAlert(Alert.AlertType.ERROR, "Error: " + ex.getMessage());
                ex.printStackTrace();
            }
        });

        VBox vbox = new VBox(10, packageInput, selectFileBtn, selectOutputBtn, generateBtn);
        vbox.setPadding(new Insets(20));
        stage.setScene(new Scene(vbox, 400, 250));
        stage.show();
    }

    private void generateModels(File jsonFile, File outputDir) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(jsonFile);

        // Map to collect all classes to generate
        Map<String, String> generatedClasses = new LinkedHashMap<>();
        // With base "api" the root becomes api.core.OpenAPI and its nested classes land under
        // api.core.openapi.
        processNode(root, "OpenAPI", basePackage + ".core", generatedClasses);

        // Write files
        for (Map.Entry<String, String> entry : generatedClasses.entrySet()) {
            String fqClassName = entry.getKey();
            String sourceCode = entry.getValue();
            // Splitting at the last dot: "api.core.openapi.Info" gives package "api.core.openapi"
            // and class "Info".
            int lastDot = fqClassName.lastIndexOf('.');
            String packageName = fqClassName.substring(0, lastDot);
            String className = fqClassName.substring(lastDot + 1);

            File packageDir = new File(outputDir, packageName.replace('.', File.separatorChar));
            if (!packageDir.exists()) {
                Files.createDirectories(packageDir.toPath());
            }

            File outFile = new File(packageDir, className + ".java");
            // FileWriter replaces any existing file of that name and uses the platform default
            // charset.
            try (FileWriter writer = new FileWriter(outFile)) {
                writer.write(sourceCode);
            }
        }
    }

    /**
     * Recursively process JSON nodes and create POJOs.
     */
    private void processNode(JsonNode node, String className, String packageName, Map<String, String> generatedClasses) {
        String fqcn = packageName + "." + className;
        // The first source stored for a name wins. Keys "x-foo" and "xFoo" under one parent both
        // map to XFoo, so the second reuses the first class.
        if (generatedClasses.containsKey(fqcn)) return;

        StringBuilder sb = new StringBuilder();
        Set<String> imports = new TreeSet<>();
        boolean needsList = false;
        boolean needsJson = false;

        sb.append("package ").append(packageName).append(";\n\n");
        sb.append("public class ").append(className).append(" {\n\n");

        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String fieldName = field.getKey();
                JsonNode child = field.getValue();
                String fieldType;

                if (child.isArray()) {
                    needsList = true;
                    // Only the first element decides the item type; the remaining elements are not
                    // inspected.
                    if (child.size() > 0 && child.get(0).isObject()) {
                        String subClassName = toClassName(fieldName + "Item");
                        // Lowercasing then toFieldName keeps the subpackage a legal name: class
                        // "Default" gives "_default", class "Key200" gives "key200".
                        String subPackage = packageName + "." + toFieldName(className.toLowerCase());
                        // Children are stored before their parent, because the parent is put into
                        // the map only after its loop finishes.
                        processNode(child.get(0), subClassName, subPackage, generatedClasses);
                        // A class cannot import one of its own simple name; that one is named in full.
                        if (subClassName.equals(className)) subClassName = subPackage + "." + subClassName;
                        else imports.add(subPackage + "." + subClassName);
                        fieldType = "List<" + subClassName + ">";
                    } else if (child.size() > 0) {
                        // Type arguments take the boxed type: int gives List<Integer>.
                        String itemType = mapJsonTypeToJava(child.get(0));
                        // Examples: "x" gives List<String>, true gives List<Boolean>, 1.5 gives
                        // List<Double>, 7 gives List<Integer>, null gives List<Object>.
                        fieldType = "List<" + (itemType.equals("int") ? "Integer" : itemType.substring(0, 1).toUpperCase() + itemType.substring(1)) + ">";
                    } else {
                        // An empty array offers no sample, so the item type stays Object.
                        fieldType = "List<Object>";
                    }
                } else if (child.isObject()) {
                    String subClassName = toClassName(fieldName);
                    String subPackage = packageName + "." + toFieldName(className.toLowerCase());
                    processNode(child, subClassName, subPackage, generatedClasses);
                    // Example: class Info in api.core.openapi with key "info" needs type
                    // api.core.openapi.info.Info, since importing a second Info would clash.
                    if (subClassName.equals(className)) subClassName = subPackage + "." + subClassName;
                    else imports.add(subPackage + "." + subClassName);
                    fieldType = subClassName;
                } else {
                    // Scalars that match none of the checks, such as numbers too large for long,
                    // become Object.
                    fieldType = mapJsonTypeToJava(child);
                }

                // Use @JsonProperty for all fields
                needsJson = true;
                // The raw key goes into the annotation, so deserialisation still matches keys that
                // toFieldName renamed.
                sb.append("    @JsonProperty(\"").append(fieldName).append("\")\n");
                // The JSON key stays the property name; the field gets a Java name made from it.
                sb.append("    public ").append(fieldType).append(" ").append(toFieldName(fieldName)).append(";\n\n");
            }
        }

        sb.append("}\n");

        // Add imports
        if (needsList) imports.add("java.util.List");
        // A class with no fields sets neither flag and is written without imports.
        if (needsJson) imports.add("com.fasterxml.jackson.annotation.JsonProperty");

        if (!imports.isEmpty()) {
            StringBuilder importBlock = new StringBuilder();
            for (String imp : imports) {
                importBlock.append("import ").append(imp).append(";\n");
            }
            // The first newline ends the package line, so the block lands between it and the blank
            // line; TreeSet order puts "api..." before "com..." and "java...".
            sb.insert(sb.indexOf("\n") + 1, importBlock.toString());
        }

        generatedClasses.put(fqcn, sb.toString());
    }

    private String mapJsonTypeToJava(JsonNode node) {
        if (node == null || node.isNull()) return "Object";
        if (node.isTextual()) return "String";
        if (node.isInt()) return "int";
        if (node.isLong()) return "long";
        // Jackson reads JSON decimals as double by default, so isFloat rarely matters.
        if (node.isFloat() || node.isDouble()) return "double";
        if (node.isBoolean()) return "boolean";
        return "Object";
    }

    /**
     * Characters that are not valid in identifiers are dropped and capitalise the next kept
     * character. For example, "x-foo bar" becomes "XFooBar". If nothing is left, the name is
     * "GeneratedClass". A name that Java still refuses, such as "200", gets a leading "Key", so
     * that it also differs from the lowercased subpackage of its nested classes.
     */
    private String toClassName(String raw) {
        StringBuilder sb = new StringBuilder();
        boolean nextCap = true;
        for (char c : raw.toCharArray()) {
            // Digits, '_' and '$' count as identifier parts and are kept, so "foo_bar" gives
            // "Foo_bar".
            if (!Character.isJavaIdentifierPart(c)) {
                nextCap = true;
            } else {
                sb.append(nextCap ? Character.toUpperCase(c) : c);
                nextCap = false;
            }
        }
        String name = sb.length() == 0 ? "GeneratedClass" : sb.toString();
        return SourceVersion.isName(name) ? name : "Key" + name;
    }

    /**
     * A JSON key that is a Java name stays as it is. Any other becomes a class name with a
     * lowercase first letter, and a keyword gets a leading "_": "x-foo" gives "xFoo", "200" gives
     * "key200", "default" gives "_default".
     */
    private String toFieldName(String raw) {
        // Names already legal keep their exact case, even a leading capital.
        if (SourceVersion.isName(raw)) return raw;
        String name = toClassName(raw);
        // toClassName never returns an empty string, so charAt(0) always exists.
        name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        return SourceVersion.isName(name) ? name : "_" + name;
    }

    private void showAlert(Alert.AlertType type, String message) {
        Alert alert = new Alert(type, message);
        // A null header removes the default header area and leaves only the message.
        alert.setHeaderText(null);
        // Blocks until the user dismisses it, so the Generate handler finishes only after the
        // alert is closed.
        alert.showAndWait();
    }

    public static void main(String[] args) {
        // Creates the application instance and calls start on the JavaFX thread.
        launch(args);
    }
}
