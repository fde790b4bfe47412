package flipboard.model;

import java.util.List;

/**
 * The first-launch configuration: the sections a new user starts with, and the ones the topic
 * picker offers first on phones. The field names are the configuration file's keys.
 */
public class ConfigFirstLaunch {
    public List<FirstRunSection> DefaultSections;
    public List<FirstRunSection> TopicPickerDefaultSections;
}
