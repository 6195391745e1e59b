/*
 * Keeps registries of executor mappers, type mappers and suppliers, plus a list of command nodes,
 * and uses them to register, run and complete commands. register finds each method annotation
 * whose type names a handler, sorts the method handlers by run priority, and checks then runs each
 * while registering points at the object, so invoke and addCommand can reach it. Local mappers and
 * suppliers live only for that one register call. addCommand turns every parameter after the first
 * into an ArgumentNode through createArgument. execute and tabComplete split the line into words
 * and pass them to the command nodes in list order.
 */
package de.dorrodor.command;

import de.dorrodor.command.annotations.Supplier;
import de.dorrodor.command.graph.ArgumentNode;
import de.dorrodor.command.graph.CommandNode;
import de.dorrodor.command.handler.RegisterHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Registers the commands of annotated objects, runs command lines and completes the word being
 * typed.
 */
public class CommandManager implements Handler.DataCheckable, Handler.DataWritable, Handler.DataReadable {

    private final BiConsumer<Object, String> messages;
    /**
     * Keyed by the exact class of a command's first parameter, with no lookup through
     * superclasses; a later put for the same class replaces the earlier entry.
     */
    private final Map<Class<?>, Function<Object, ?>> executorMappers = new HashMap<>();
    /**
     * Keyed by Class.getName for types, so "int" and "java.lang.Integer" are separate keys, or by
     * a name a handler chooses.
     */
    private final Map<String, AbstractTypeMapper<?, ?>> mappers = new HashMap<>();
    private final Map<String, AbstractTypeSupplier<?, ?>> suppliers = new HashMap<>();
    /** Those of the object being registered, seen by its own methods alone. */
    private final Map<String, AbstractTypeMapper<?, ?>> localMappers = new HashMap<>();
    /**
     * Cleared together with localMappers at the end of every register call, even one that fails.
     */
    private final Map<String, AbstractTypeSupplier<?, ?>> localSuppliers = new HashMap<>();
    /**
     * Kept sorted by literal count, so execute and tabComplete always visit longer commands before
     * shorter ones that share their first words.
     */
    private final List<CommandNode> commands = new ArrayList<>();
    /**
     * Non-null only inside register; invoke calls methods on it and addCommand stores it in each
     * new node.
     */
    private Object registering;

    /**
     * @param messages receives the messages for a sender, such as a validator's refusal
     */
    public CommandManager(BiConsumer<Object, String> messages) {
        this.messages = messages;
        // The empty completion list makes a String parameter offer nothing, rather than echo the
        // typed word back as the number types do.
        addBuiltInMapper(word -> word, List.of(), String.class);
        // Null completions make BuiltInMapper echo a word that parses, so "12" completes to "12"
        // and "1x" to nothing; NumberFormatException is an IllegalArgumentException, so a bad
        // number maps to null.
        addBuiltInMapper(Integer::valueOf, null, int.class, Integer.class);
        addBuiltInMapper(Long::valueOf, null, long.class, Long.class);
        addBuiltInMapper(Float::valueOf, null, float.class, Float.class);
        addBuiltInMapper(Double::valueOf, null, double.class, Double.class);
        // Only the exact words map, so "TRUE" gives null; a plain Boolean.valueOf would turn every
        // other word into false.
        addBuiltInMapper(word -> word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : null, List.of("true", "false"), boolean.class, Boolean.class);
    }

    /**
     * Every type gets its own BuiltInMapper under its class name, replacing any mapper already
     * stored under that name.
     */
    private void addBuiltInMapper(Function<String, Object> parser, List<String> completions, Class<?>... types) {
        for (Class<?> type : types) {
            mappers.put(type.getName(), new BuiltInMapper(parser, completions));
        }
    }

    /**
     * Turns the raw sender into the first parameter of the commands that declare this class; a
     * null answer means a command is not for this sender.
     */
    public <T> void addExecutorMapper(Class<T> type, Function<Object, T> mapper) {
        // addCommand reads this map when a command is added, so a mapper added after register does
        // not reach commands that were already registered.
        executorMappers.put(type, mapper);
    }

    /**
     * Registers the mappers, suppliers and commands that the object's methods declare, in
     * ascending run priority of their handlers.
     *
     * @throws IllegalArgumentException naming the method whose check or registration failed
     */
    @SuppressWarnings("unchecked")
    public void register(Object commands) {
        record Declaration(Annotation annotation, Method method, Handler.HandlerMethod<Annotation> handler) {
        }
        List<Declaration> declarations = new ArrayList<>();
        // Only methods declared on the object's own class are scanned, private ones included.
        // Reflection gives them in no fixed order, so the priority sort below is the only
        // ordering.
        for (Method method : commands.getClass().getDeclaredMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
                // Annotations with no handler, such as Name or AllowNull, are skipped.
                Handler.Implementation implementation = annotation.annotationType().getAnnotation(Handler.Implementation.class);
                if (implementation == null) {
                    continue;
                }
                Handler handler;
                try {
                    handler = implementation.value().getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new UnsupportedOperationException("Handler " + implementation.value().getName() + " cannot be created", e);
                }
                // A handler that is not a HandlerMethod is dropped here. Parameter annotations are
                // not read in this loop; createArgument reads them when a command is added.
                if (handler instanceof Handler.HandlerMethod) {
                    declarations.add(new Declaration(annotation, method, (Handler.HandlerMethod<Annotation>) handler));
                }
            }
        }
        // The sort is stable, so a handler with priority 0 runs before one with priority 10, and
        // declarations with equal priority keep the reflection order.
        declarations.sort(Comparator.comparingInt(declaration -> declaration.handler().getRunPriority()));
        registering = commands;
        try {
            for (Declaration declaration : declarations) {
                // Lets invoke call the method even when it is private or package-private.
                declaration.method().setAccessible(true);
                try {
                    // Each declaration is checked and then run before the next is checked, so a
                    // later check sees the mappers and suppliers that earlier runs added.
                    declaration.handler().check(declaration.annotation(), declaration.method(), this);
                    declaration.handler().run(declaration.annotation(), declaration.method(), this);
                } catch (Exception e) {
                    // Registration stops at the first failure. Anything the earlier declarations
                    // added stays registered.
                    throw new IllegalArgumentException("Cannot register " + declaration.method() + ": " + e.getMessage(), e);
                }
            }
        } finally {
            // Reset in finally, so local mappers of one object never leak into the next register
            // call, even after a failure.
            registering = null;
            localMappers.clear();
            localSuppliers.clear();
        }
    }

    /** Runs the first command that parses the line; false when none does. */
    public boolean execute(Object sender, String line) {
        // A limit of 0 drops trailing empty words, so "add 1 2 " gives [add, 1, 2]. A double space
        // still leaves an empty word in the middle: "add  1" gives [add, "", 1].
        String[] words = line.split(" ");
        for (CommandNode command : commands) {
            // The first command in sorted order that accepts the words wins, and later commands
            // are not tried.
            if (command.execute(sender, words, messages)) {
                return true;
            }
        }
        return false;
    }

    /** The completions of the word after the last space, without repeats. */
    public List<String> tabComplete(Object sender, String line) {
        // A limit of -1 keeps the trailing empty word, so "greet " gives [greet, ""], which marks
        // a new word being started.
        String[] words = line.split(" ", -1);
        // Drops completions that several commands share, while keeping the order in which they
        // were first seen.
        Set<String> completions = new LinkedHashSet<>();
        for (CommandNode command : commands) {
            // Unlike execute, every command adds its completions.
            command.tabComplete(sender, words, messages, completions);
        }
        return new ArrayList<>(completions);
    }

    /** The registered commands, those with more literal words first, for a host's help text. */
    public List<CommandNode> getCommands() {
        // A read-only view that still shows commands registered later.
        return Collections.unmodifiableList(commands);
    }

    @Override
    public boolean hasExecutorMapper(Class<?> type) {
        return executorMappers.containsKey(type);
    }

    @Override
    public boolean hasMapper(String name) {
        return getMapper(name) != null;
    }

    @Override
    public boolean hasSupplier(String name) {
        return getSupplier(name) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, T> AbstractTypeMapper<K, T> getMapper(String name) {
        // A local mapper shadows a global one of the same name while its object is being
        // registered.
        return (AbstractTypeMapper<K, T>) localMappers.getOrDefault(name, mappers.get(name));
    }

    private AbstractTypeSupplier<?, ?> getSupplier(String name) {
        return localSuppliers.getOrDefault(name, suppliers.get(name));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T invoke(Method method) {
        try {
            // Called with no arguments, on the object currently being registered.
            return (T) method.invoke(registering);
        } catch (ReflectiveOperationException e) {
            // An exception thrown by the method itself is wrapped here too, and register then
            // reports it with the method's name.
            throw new IllegalStateException("Cannot call " + method, e);
        }
    }

    @Override
    public void addMapper(String name, boolean local, AbstractTypeMapper<?, ?> mapper) {
        (local ? localMappers : mappers).put(name, mapper);
    }

    @Override
    public void addSupplier(String name, boolean local, AbstractTypeSupplier<?, ?> supplier) {
        (local ? localSuppliers : suppliers).put(name, supplier);
    }

    @Override
    public void addCommand(Method method, String[] literals, String description, boolean noTabComplete) {
        // Parameter 0 is the sender, so a command method needs at least one parameter; with none,
        // parameters[0] throws and register reports it.
        Parameter[] parameters = method.getParameters();
        List<ArgumentNode> arguments = new ArrayList<>();
        for (int i = 1; i < parameters.length; i++) {
            // The index passed on is the parameter's own position, so the first word-taking
            // parameter has index 1.
            arguments.add(createArgument(parameters[i], i));
        }
        // The executor mapper is looked up now and is null when no mapper is registered for that
        // class.
        commands.add(new CommandNode(registering, method, literals, description, noTabComplete, executorMappers.get(parameters[0].getType()), arguments));
        // A stable sort: more literal words first, then in registration order.
        commands.sort(Comparator.comparingInt(command -> -command.getLiterals().length));
    }

    /**
     * The mapper is the parameter's supplier, else the one a handler gives, else the one of its
     * (component) type; then each handler that needs it wraps it in turn.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private ArgumentNode createArgument(Parameter parameter, int index) {
        // A LinkedHashMap keeps the annotations in declaration order, and that order decides which
        // handler's own mapper wins and how the wrappers nest.
        Map<Annotation, Handler.HandlerParameter> handlers = new LinkedHashMap<>();
        for (Annotation annotation : CommandUtils.getAnnotations(parameter)) {
            handlers.put(annotation, RegisterHandler.Impl.getParameterHandler(annotation));
        }
        AbstractTypeMapper mapper = null;
        // With a parameter Supplier, the mapper steps below are skipped, but validators are still
        // collected.
        Supplier supplier = parameter.getAnnotation(Supplier.class);
        if (supplier != null) {
            // An empty name falls back to the declared type's name, not the component type.
            mapper = getSupplier(supplier.value().isEmpty() ? parameter.getType().getName() : supplier.value());
        } else {
            for (Map.Entry<Annotation, Handler.HandlerParameter> entry : handlers.entrySet()) {
                if (!entry.getValue().needsParentTypeMapper()) {
                    AbstractTypeMapper own = entry.getValue().getTypeMapper(entry.getKey(), parameter, index, this, null);
                    // A later annotation's non-null mapper replaces an earlier one; a null answer
                    // keeps what was there.
                    mapper = own == null ? mapper : own;
                }
            }
            // For arrays the component type is mapped word by word, so int... numbers looks up
            // "int".
            Class<?> type = parameter.getType().isArray() ? parameter.getType().getComponentType() : parameter.getType();
            mapper = mapper == null ? getMapper(type.getName()) : mapper;
            // A mapper registered under the enum's own name takes precedence; an enum mapper is
            // built only when there is none.
            mapper = mapper == null && type.isEnum() ? enumMapper(type) : mapper;
            if (mapper == null) {
                throw new UnsupportedOperationException("No mapper for parameter " + parameter.getName());
            }
            for (Map.Entry<Annotation, Handler.HandlerParameter> entry : handlers.entrySet()) {
                if (entry.getValue().needsParentTypeMapper()) {
                    // The wrappers nest in annotation order, so @A @B gives B wrapping A wrapping
                    // the base mapper.
                    mapper = entry.getValue().getTypeMapper(entry.getKey(), parameter, index, this, mapper);
                }
            }
        }
        // Sorted by ascending validator priority, with ties kept in annotation order; handlers
        // that return no validator are dropped.
        List<AbstractTypeValidator<Object, Object>> validators = handlers.entrySet().stream()
                .sorted(Comparator.comparingInt(entry -> entry.getValue().getValidatorPriority()))
                .map(entry -> (AbstractTypeValidator<Object, Object>) entry.getValue().getValidator(entry.getKey(), parameter, index, this))
                .filter(Objects::nonNull)
                .toList();
        return new ArgumentNode(parameter, mapper, validators);
    }

    /** Maps the names of the constants, ignoring case, and completes them in lower case. */
    private static AbstractTypeMapper<Object, Object> enumMapper(Class<?> type) {
        Enum<?>[] constants = (Enum<?>[]) type.getEnumConstants();
        // Matching is a linear search that ignores case, so "hello" and "HELLO" both give HELLO,
        // and a word matching no constant gives null.
        return new BuiltInMapper(word -> Arrays.stream(constants).filter(constant -> constant.name().equalsIgnoreCase(word)).findFirst().orElse(null),
                Arrays.stream(constants).map(constant -> constant.name().toLowerCase(Locale.ROOT)).toList());
    }

    /**
     * Maps a word with the parser, null for a null word or one it refuses; completes to the given
     * words, or, where there are none, to the typed word when that maps.
     */
    private record BuiltInMapper(Function<String, Object> parser, List<String> completions) implements AbstractTypeMapper<Object, Object> {
        @Override
        public Object map(Object sender, PreviousArguments previousArguments, String arg) {
            try {
                // A null word, as a supplier receives, maps to null without calling the parser.
                return arg == null ? null : parser.apply(arg);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public Collection<String> tabComplete(Object sender, PreviousArguments previousArguments, String arg) {
            if (completions != null) {
                // The fixed list is returned whatever the typed word is; nothing filters it here.
                return completions;
            }
            // With no fixed list, the typed word comes back only when it maps: for an int, "4"
            // gives [4] and "x" gives [].
            return map(sender, previousArguments, arg) == null ? List.of() : List.of(arg);
        }
    }
}
