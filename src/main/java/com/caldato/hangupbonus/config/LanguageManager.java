/*
 * Loads the plugin's message file and serves message lookups to the rest of the plugin.
 * loadLanguage must run before any getter. It first compares the major number of config.yml's
 * ConfigVersion with the plugin version and re-extracts config.yml and both language files on a
 * mismatch or on first install. It then extracts any missing language files, resolves the language
 * code (from the JVM locale when the setting is "default") and loads lang/<code>.yml. Last, it
 * layers defaults from the jar's bundled copies. The lookup methods all read the shared langConfig
 * field, return visible marker text instead of null, and substitute placeholders as literal
 * "{key}" text.
 */
package com.caldato.hangupbonus.config;

import com.caldato.hangupbonus.HangUpBonus;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

/**
 * @apiNote 语言管理器,负责加载和管理语言文件
 * <p>
 * 功能:
 * <ul>
 *     <li>根据配置加载对应语言文件(en_us,zh_cn)</li>
 *     <li>支持从jar包中提取内置语言文件作为模板</li>
 *     <li>提供统一的消息获取接口</li>
 *     <li>支持占位符替换</li>
 *     <li>支持语言文件版本检测,版本更新时自动覆盖</li>
 * </ul>
 * <p>
 * 设计:
 * <ul>
 *     <li>从jar包提取默认语言文件到插件目录</li>
 *     <li>语言文件可由用户手动编辑和覆盖</li>
 * </ul>
 * <p>
 * 版本管理:
 * <ul>
 *     <li>读取config.yml中的ConfigVersion字段</li>
 *     <li>对比插件版本和配置版本</li>
 *     <li>检测到major版本不一致时自动覆盖配置和语言文件</li>
 * </ul>
 */
public class LanguageManager {

    private final HangUpBonus plugin;
    /**
     * Null until loadLanguage runs; afterwards it holds the code actually in use, which is reset
     * to DEFAULT_LANGUAGE when the requested file fails to load.
     */
    private String currentLanguage;
    /**
     * Null until loadLanguage runs; once it returns, this is either the loaded file or an empty
     * YamlConfiguration, so the getters' null branches only fire before loading.
     */
    private FileConfiguration langConfig;

    // 默认语言代码
    private static final String DEFAULT_LANGUAGE = "en_us";
    // 支持的语言列表
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en_us", "zh_cn");

    /**
     * @apiNote 语言管理器构造函数
     * <p>
     * 流程:
     * <ul>
     *     <li>保存主插件实例</li>
     * </ul>
     *
     * @param plugin HangUpBonus 主插件实例
     */
    public LanguageManager(HangUpBonus plugin) {
        this.plugin = plugin;
    }

    /**
     * @apiNote 加载语言文件,并进行版本检测
     * <p>
     * 流程:
     * <ul>
     *     <li>读取插件目录中的 config.yml 获取 ConfigVersion</li>
     *     <li>获取插件版本号(从 plugin.yml)</li>
     *     <li>对比版本号,major 版本变化时覆盖所有文件</li>
     *     <li>确保所有支持的语言文件都存在</li>
     *     <li>读取配置中指定的语言代码</li>
     *     <li>如果配置中指定 "default",自动检测系统语言</li>
     *     <li>尝试加载目标语言文件</li>
     *     <li>如果加载失败,使用默认语言</li>
     *     <li>设置默认值以防配置项缺失</li>
     * </ul>
     */
    public void loadLanguage() {
        // 1. 版本检测和处理
        handleConfigVersion();

        // 2. 确保所有语言文件都存在
        ensureAllLanguageFiles();

        // 3. 读取配置中的语言代码
        String configLang = plugin.getConfig().getString("Language", DEFAULT_LANGUAGE);

        // 4. 如果是 "default",自动检测系统语言
        if ("default".equalsIgnoreCase(configLang)) {
            // Any casing of "default" triggers detection, which only looks at files on disk, so it
            // must come after ensureAllLanguageFiles has extracted them.
            currentLanguage = detectSystemLanguage();
            plugin.getServer().getConsoleSender().sendMessage(
                    "§7[§eHangUpBonus§7] §7Auto-detected system language: §e" + currentLanguage
            );
        } else {
            // Lowercased so a setting such as "ZH_CN" maps to the file name zh_cn.yml; the code is
            // not checked against SUPPORTED_LANGUAGES, so any name reaches the load step.
            currentLanguage = configLang.toLowerCase();
        }

        // 5. 尝试加载语言文件(从插件目录)
        YamlConfiguration targetLangConfig = IConfig.loadConfig(plugin, "lang", currentLanguage);

        // On failure the code falls back to en_us, and currentLanguage is changed with it so
        // getCurrentLanguage reports the file really in use.
        if (targetLangConfig == null) {
            // 目标语言文件加载失败,使用默认语言
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[HangUpBonus] Failed to load language file '" + currentLanguage + "', using default"
            );
            currentLanguage = DEFAULT_LANGUAGE;
            targetLangConfig = IConfig.loadConfig(plugin, "lang", DEFAULT_LANGUAGE);
        }

        // 6. 如果仍然加载失败,使用空配置
        if (targetLangConfig == null) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§c[HangUpBonus] Failed to load language file, using empty config"
            );
            // An empty configuration instead of null means every later lookup returns the
            // "[Missing: ...]" marker; the early return skips attaching jar defaults.
            langConfig = new YamlConfiguration();
            return;
        }

        langConfig = targetLangConfig;

        // 7. 从jar包读取目标语言的默认值
        try {
            // Defaults come from the jar, not the plugin folder, so keys deleted from a
            // user-edited file still resolve.
            InputStream defStream = plugin.getResource("lang/" + DEFAULT_LANGUAGE + ".yml");
            if (defStream != null) {
                FileConfiguration defConfig = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defStream, StandardCharsets.UTF_8)
                );
                defStream.close();

                // 如果当前使用的是英文，直接使用；否则尝试从jar包加载目标语言作为fallback
                InputStream sameStream = DEFAULT_LANGUAGE.equals(currentLanguage)
                        ? null
                        : plugin.getResource("lang/" + currentLanguage + ".yml");
                if (sameStream != null) {
                    FileConfiguration sameConfig = YamlConfiguration.loadConfiguration(
                            new InputStreamReader(sameStream, StandardCharsets.UTF_8)
                    );
                    sameStream.close();
                    // Lookups fall through langConfig, then sameConfig, then defConfig, because
                    // each configuration's defaults point to the next one.
                    sameConfig.setDefaults(defConfig);
                    langConfig.setDefaults(sameConfig);
                } else {
                    langConfig.setDefaults(defConfig);
                }
            }
        } catch (Exception e) {
            // Any failure here leaves langConfig as the loaded file without jar defaults; only the
            // exception message is logged.
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[HangUpBonus] Failed to load default language fallback: " + e.getMessage()
            );
        }
    }

    /**
     * @apiNote 确保所有语言文件都存在
     * <p>
     * 流程:
     * <ul>
     *     <li>从jar包提取所有支持的语言文件到插件目录</li>
     *     <li>已存在的文件不会被覆盖</li>
     *     <li>确保多语言切换功能正常工作</li>
     * </ul>
     */
    private void ensureAllLanguageFiles() {
        // The directory must exist before files are written into it.
        IConfig.createDir(plugin, "lang"); // 0. 确保 lang 目录存在

        List<String> createdFiles = new ArrayList<>();
        List<String> skippedFiles = new ArrayList<>();

        // 1. 遍历所有支持的语言文件
        for (String langCode : SUPPORTED_LANGUAGES) {
            String fileName = langCode + ".yml";
            // Only a file that is missing from the plugin folder is extracted, so user edits to
            // existing files survive this step.
            File langFile = new File(plugin.getDataFolder(), "lang/" + fileName);

            // 2. 如果文件不存在，从jar包提取
            if (!langFile.exists()) {
                // Called with overwrite false; a false result is logged as "not in jar" rather
                // than treated as an error.
                boolean created = IConfig.createResource(plugin, "lang", fileName, false);
                if (created) {
                    createdFiles.add(fileName);
                } else {
                    skippedFiles.add(fileName);
                }
            }
        }

        // 3. 输出创建的文件列表
        if (!createdFiles.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§a[HangUpBonus] Created language files: §e" + String.join(", ", createdFiles)
            );
        }

        if (!skippedFiles.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[HangUpBonus] Skipped (not in jar): §7" + String.join(", ", skippedFiles)
            );
        }
    }

    /**
     * @apiNote 检测系统语言
     * <p>
     * 流程:
     * <ul>
     *     <li>获取系统默认Locale</li>
     *     <li>提取语言代码(如 zh_CN → zh_cn)</li>
     *     <li>检查是否存在对应的语言文件</li>
     *     <li>如果存在,返回该语言代码</li>
     *     <li>否则尝试常见变体,都不存在时返回默认语言(en_us)</li>
     * </ul>
     *
     * @return 检测到的语言代码或默认语言
     */
    private String detectSystemLanguage() {
        // Example: a de_DE locale tries de_de, then de_de, de_cn, de_us and de_gb, none of which
        // exist, so the method returns en_us. A bare "zh" locale with an empty country first
        // builds "zh_", then finds zh_cn among the variants.
        Locale systemLocale = Locale.getDefault();
        String language = systemLocale.getLanguage().toLowerCase();  // 如 "zh"
        String country = systemLocale.getCountry().toLowerCase();    // 如 "cn"

        // 构造可能的语言代码
        String langCode = language + "_" + country;  // 如 "zh_cn"

        // 检查语言文件是否存在
        File langFile = new File(plugin.getDataFolder(), "lang/" + langCode + ".yml");
        // Only files present in the plugin's lang folder count, so a file the user deleted is
        // never chosen.
        if (langFile.exists()) {
            return langCode;
        }

        // 尝试其他可能的变体
        String[] commonVariants = {
                language + "_" + language,  // zh_zh (不常见但可能)
                language + "_cn",           // zh_cn
                language + "_us",           // en_us
                language + "_gb"            // en_gb
        };

        // The variants are tried in array order and the first existing file wins.
        for (String variant : commonVariants) {
            File variantFile = new File(plugin.getDataFolder(), "lang/" + variant + ".yml");
            if (variantFile.exists()) {
                return variant;
            }
        }

        // 如果都找不到,返回默认语言
        return DEFAULT_LANGUAGE;
    }

    /**
     * @apiNote 处理配置文件版本检测和自动覆盖
     * <p>
     * 流程:
     * <ul>
     *     <li>读取plugin.yml获取当前插件版本号(major version)</li>
     *     <li>读取config.yml中的ConfigVersion字段</li>
     *     <li>对比major版本号,若不一致则强制覆盖config.yml和所有语言文件</li>
     *     <li>如果是首次安装(文件不存在),直接提取默认文件</li>
     * </ul>
     * <p>
     * 版本比较规则:
     * <ul>
     *     <li>只比较major版本号</li>
     *     <li>例如: plugin 1.x.x vs config 1.y.y → 不覆盖(major相同)</li>
     *     <li>例如: plugin 2.x.x vs config 1.y.y → 覆盖(major不同)</li>
     * </ul>
     */
    private void handleConfigVersion() {
        String pluginVersion = plugin.getDescription().getVersion();
        File configFile = new File(plugin.getDataFolder(), "config.yml");

        // 1. 首先检查当前config.yml的版本
        boolean forceOverwrite = false;

        if (configFile.exists()) {
            YamlConfiguration existingConfig = YamlConfiguration.loadConfiguration(configFile);
            // A missing ConfigVersion reads as "", which parses to -1 and therefore differs from
            // any parsed plugin major, forcing an overwrite. If the plugin version itself is
            // unparsable, both sides are -1 and nothing is overwritten.
            String configVersion = existingConfig.getString("ConfigVersion", "");

            int pluginMajor = extractMajorVersion(pluginVersion);
            int configMajor = extractMajorVersion(configVersion);

            // 2. 如果major版本不一致,需要覆盖
            if (pluginMajor != configMajor) {
                forceOverwrite = true;
                plugin.getServer().getConsoleSender().sendMessage(
                        "§e[HangUpBonus] Major version changed (" + configVersion
                                + " → " + pluginVersion + "), overwriting config files"
                );
            }
        } else {
            // 3. 首次安装,强制提取
            forceOverwrite = true;
        }

        // 4. 创建或覆盖config.yml
        IConfig.createResource(plugin, "", "config.yml", forceOverwrite);

        // Language files are written with overwrite true here, replacing user edits, but only on a
        // major change or a first install.
        if (forceOverwrite) {
            // 5. 覆盖所有语言文件
            IConfig.createDir(plugin, "lang");
            for (String langCode : SUPPORTED_LANGUAGES) {
                IConfig.createResource(plugin, "lang", langCode + ".yml", true);
            }

            // exists() re-checks the disk after extraction, so this message also appears on a
            // first install once config.yml has been written.
            if (configFile.exists()) {
                plugin.getServer().getConsoleSender().sendMessage(
                        "§a[HangUpBonus] Config files updated to new version"
                );
            }
        }
    }

    /**
     * @apiNote 从版本字符串中提取major版本号
     * <p>
     * 流程:
     * <ul>
     *     <li>将版本字符串按 "." 分割</li>
     *     <li>取第一部分作为major版本号</li>
     *     <li>转换为整数进行比较(避免字符串比较问题)</li>
     *     <li>处理空值和格式异常</li>
     * </ul>
     * <p>
     * 示例:
     * <ul>
     *     <li>"1.2.3" → 1</li>
     *     <li>"2.0.0" → 2</li>
     *     <li>"10.5.2" → 10</li>
     *     <li>"" → -1</li>
     *     <li>null → -1</li>
     * </ul>
     *
     * @param version 完整版本字符串(如 "1.2.3")
     * @return major版本号,解析失败返回 -1
     */
    private int extractMajorVersion(String version) {
        // 1. 处理空值
        if (version == null || version.isEmpty()) {
            // Null and empty strings short-circuit to -1 before split is attempted.
            return -1;
        }

        try {
            // 2. 按 "." 分割版本号
            String[] parts = version.split("\\.");

            // 3. 取第一部分作为major版本
            if (parts.length > 0) {
                // parts[0] is trimmed before parsing: "3.1" gives 3, while "v3.1" throws and is
                // logged.
                return Integer.parseInt(parts[0].trim());
            }
        } catch (NumberFormatException e) {
            // 4. 格式异常,返回 -1
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[HangUpBonus] Unable to parse version: " + version
            );
        }

        // Also reached when split yields no parts, as for ".", since split drops trailing empty
        // strings.
        return -1;
    }

    /**
     * @apiNote 获取语言文件中的消息
     * <p>
     * 流程:
     * <ul>
     *     <li>检查语言配置是否加载</li>
     *     <li>尝试获取指定路径的消息</li>
     *     <li>如果消息不存在,返回错误提示</li>
     *     <li>返回消息字符串</li>
     * </ul>
     *
     * @param path 消息路径
     * @return 消息字符串,不存在时返回错误提示
     */
    public String getMessage(String path) {
        // Only possible before loadLanguage has run.
        if (langConfig == null) {
            return "§c[Language Error] " + path;
        }

        // getString also consults the chained defaults set up in loadLanguage.
        String message = langConfig.getString(path);
        if (message == null) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[HangUpBonus] Missing message: §7" + path
            );
            // Never returns null, so callers can chain replace; the console is warned on every
            // call for the same missing key.
            return "§c[Missing: " + path + "]";
        }
        return message;
    }

    /**
     * @apiNote 获取消息列表
     * <p>
     * 流程:
     * <ul>
     *     <li>检查语言配置是否加载</li>
     *     <li>尝试获取消息列表</li>
     *     <li>如果列表为空,返回错误提示</li>
     *     <li>返回消息列表</li>
     * </ul>
     *
     * @param path 消息列表路径
     * @return 消息列表,不存在时返回包含错误提示的列表
     */
    public List<String> getMessageList(String path) {
        List<String> list = new ArrayList<>();

        if (langConfig == null) {
            list.add("§c[Language Error] " + path);
            return list;
        }

        // A missing path yields an empty list, and a list written empty in the file is treated as
        // missing too.
        List<String> messages = langConfig.getStringList(path);
        if (messages.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage(
                    "§e[HangUpBonus] Missing message list: §7" + path
            );
            list.add("§c[Missing: " + path + "]");
            return list;
        }
        // On success the list from the configuration is returned, not the fresh list built above.
        return messages;
    }

    /**
     * @apiNote 获取语言文件中的消息并替换占位符
     * <p>
     * 流程:
     * <ul>
     *     <li>先获取基础消息</li>
     *     <li>遍历占位符映射表进行替换</li>
     *     <li>返回替换后的消息</li>
     * </ul>
     *
     * @param path 消息路径
     * @param placeholders 占位符映射表(key: 占位符名称, value: 替换值)
     * @return 替换后的消息字符串
     */
    public String getMessage(String path, Map<String, String> placeholders) {
        // The missing-key marker also passes through substitution, so the result is never null.
        String message = getMessage(path);

        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Replacements apply in map iteration order, so a value that itself contains
                // "{other}" is substituted only if that key comes later.
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }

        return message;
    }

    /**
     * @apiNote 获取消息列表并替换占位符
     * <p>
     * 流程:
     * <ul>
     *     <li>先获取基础消息列表</li>
     *     <li>遍历每条消息进行占位符替换</li>
     *     <li>返回替换后的消息列表</li>
     * </ul>
     *
     * @param path 消息列表路径
     * @param placeholders 占位符映射表
     * @return 替换后的消息列表
     */
    public List<String> getMessageList(String path, Map<String, String> placeholders) {
        // Each line, including a missing-list marker, gets the same substitutions independently.
        List<String> messages = getMessageList(path);
        List<String> result = new ArrayList<>();

        for (String message : messages) {
            if (placeholders != null) {
                for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                    message = message.replace("{" + entry.getKey() + "}", entry.getValue());
                }
            }
            result.add(message);
        }

        return result;
    }

    /**
     * @apiNote 获取消息并替换单个占位符
     * <p>
     * 流程:
     * <ul>
     *     <li>获取基础消息</li>
     *     <li>替换指定的占位符</li>
     *     <li>返回结果</li>
     * </ul>
     *
     * @param path 消息路径
     * @param key 占位符名称(不包含花括号)
     * @param value 替换值
     * @return 替换后的消息
     */
    public String getMessage(String path, String key, String value) {
        String message = getMessage(path);
        // Example: "Welcome {player}" with key "player" and value "Steve" becomes "Welcome Steve";
        // every occurrence is replaced.
        return message.replace("{" + key + "}", value);
    }

    /**
     * @apiNote 获取当前使用的语言代码
     * <p>
     * 流程:
     * <ul>
     *     <li>返回当前语言代码</li>
     * </ul>
     *
     * @return 当前语言代码(如 "en_us", "zh_cn")
     */
    public String getCurrentLanguage() {
        // Null before loadLanguage; otherwise the resolved code, which may be en_us after a
        // fallback.
        return currentLanguage;
    }

    /**
     * @apiNote 获取语言配置对象
     * <p>
     * 流程:
     * <ul>
     *     <li>返回语言配置对象</li>
     * </ul>
     *
     * @return 语言配置对象
     */
    public FileConfiguration getConfig() {
        // Returns the live configuration with its default chain attached, not a copy.
        return langConfig;
    }
}
