// The stand-in host's version of Bukkit's org.bukkit.configuration.file.YamlConfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written as YAML through SnakeYAML. Comments above keys and after
 * values are kept across load and save, as a Paper server keeps them.
 */
public class YamlConfiguration extends FileConfiguration {
    /** Comment lines after the last key of the file (null stands for a blank line). */
    private List<String> footer = new ArrayList<>();

    private static Yaml yaml() {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(true);
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setProcessComments(true);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        // Indent and width are fixed here and comments are always processed, so
        // options().indent(), options().width() and options().parseComments() have no effect,
        // unlike Bukkit, which reads these options each time it builds its YAML.
        dumperOptions.setWidth(Integer.MAX_VALUE);
        dumperOptions.setSplitLines(false);
        dumperOptions.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            String text = header.endsWith("\n") ? header.substring(0, header.length() - 1) : header;
            for (String line : text.split("\r?\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        Map<String, Object> tree = toSaveTree();
        if (tree.isEmpty()) {
            return out.toString();
        }
        Yaml yaml = yaml();
        Node node = yaml.represent(tree);
        if (node instanceof MappingNode) {
            writeComments((MappingNode) node, "");
            if (!footer.isEmpty()) {
                node.setEndComments(commentLines(footer, CommentType.BLOCK));
            }
        }
        StringWriter writer = new StringWriter();
        yaml.serialize(node, writer);
        return out.append(writer).toString();
    }

    private void writeComments(MappingNode mapping, String prefix) {
        Configuration defaults = options().copyDefaults() ? getDefaults() : null;
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode)) {
                continue;
            }
            ScalarNode key = (ScalarNode) tuple.getKeyNode();
            Node value = tuple.getValueNode();
            String path = prefix + key.getValue();
            List<String> block = getComments(path);
            List<String> inline = getInlineComments(path);
            if (defaults != null && !contains(path, true)) {
                block = defaults.getComments(path);
                inline = defaults.getInlineComments(path);
            }
            if (!block.isEmpty()) {
                key.setBlockComments(commentLines(block, CommentType.BLOCK));
            }
            if (!inline.isEmpty()) {
                (value instanceof ScalarNode ? value : key).setInLineComments(commentLines(inline, CommentType.IN_LINE));
            }
            if (value instanceof MappingNode) {
                writeComments((MappingNode) value, path + ".");
            }
        }
    }

    private static List<CommentLine> commentLines(List<String> lines, CommentType type) {
        List<CommentLine> result = new ArrayList<>();
        for (String line : lines) {
            if (line == null) {
                result.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                result.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
            }
        }
        return result;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) {
            throw new IllegalArgumentException("Contents cannot be null");
        }
        if (contents.startsWith("\uFEFF")) {
            contents = contents.substring(1);
        }
        Yaml yaml = yaml();
        Object data;
        Node node;
        try {
            data = yaml.load(contents);
            node = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        clear();
        footer = new ArrayList<>();
        if (data == null) {
            return;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map) {
                createSection(key, (Map<?, ?>) entry.getValue());
            } else {
                set(key, entry.getValue());
            }
        }
        if (node instanceof MappingNode) {
            // Leading comments of the text are not turned into options().header() here, unlike
            // Bukkit, which sets the options' header from them on load.
            readComments((MappingNode) node, "");
            footer = lines(node.getEndComments());
        }
    }

    private void readComments(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode)) {
                continue;
            }
            ScalarNode key = (ScalarNode) tuple.getKeyNode();
            Node value = tuple.getValueNode();
            String path = prefix + key.getValue();
            setComments(path, lines(key.getBlockComments()));
            List<String> inline = lines(key.getInLineComments());
            inline.addAll(lines(value.getInLineComments()));
            setInlineComments(path, inline);
            if (value instanceof MappingNode) {
                readComments((MappingNode) value, path + ".");
            }
        }
    }

    /** Comment lines as text without '#' and its following space; blank lines as null. */
    private static List<String> lines(List<CommentLine> comments) {
        List<String> result = new ArrayList<>();
        if (comments != null) {
            for (CommentLine comment : comments) {
                if (comment.getCommentType() == CommentType.BLANK_LINE) {
                    result.add(null);
                } else {
                    String value = comment.getValue();
                    result.add(value.startsWith(" ") ? value.substring(1) : value);
                }
            }
        }
        return result;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions(this);
        }
        return (YamlConfigurationOptions) options;
    }

    /** The file's configuration; empty if the file is missing or cannot be read (reported on stderr). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            // Load failures go to stderr here, where Bukkit logs them at SEVERE through its server
            // logger; the same holds for the Reader overload below.
            System.err.println("[SEVERE] Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    /** The reader's configuration; empty if it cannot be read (reported on stderr). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("[SEVERE] Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }
}
