/*
 * Builds the shell's commands from a fixed table of definitions when this object is first used,
 * and offers lookup by name. Each definition's factory is called once during loading, and the
 * resulting command gets its name and help metadata from the definition. Loading fills two lists:
 * every command that loaded, and the subset flagged for help. `findCommand` scans the full list in
 * order, so list order decides which command wins a shared match, and `addCommand` re-sorts that
 * list. A factory that throws is logged and skipped, so the rest still load.
 */
package unnamed

import org.apache.logging.log4j.LogManager

object CommandRegistry {

    /**
     * The replace strips a "$Companion" part from the class name if one is present. For this
     * object the name is "unnamed.CommandRegistry", so the logger gets that name unchanged.
     */
    private val logger = ErrorLogger(LogManager.getLogger(this::class.java.name.replace("\$Companion", "")))

    /**
     * Holds every command that loaded, in definition order, plus any later passed to `addCommand`.
     * Hidden commands are included, so `findCommand` still resolves them.
     */
    val commands: MutableList<Command> = ArrayList()
    /**
     * Only commands whose definition has `includeInHelp` true; `addCommand` never adds here.
     * Nothing in this code sorts it, so it keeps definition order.
     */
    val visibleCommands: MutableList<Command> = ArrayList()

    /**
     * Sorting after every add keeps `commands` in `Command`'s natural order. Once this is called,
     * lookup order follows that ordering instead of definition order. Duplicates are not rejected.
     */
    fun addCommand(command: Command) {
        commands.add(command)
        commands.sort()
    }

    @JvmStatic
    fun findCommand(name: String): Command? =
            commands.firstOrNull { it.matches(it.matcher!!.match(name)) }

    /**
     * Order here is load order and therefore lookup order until `addCommand` sorts. `order` only
     * ranks entries inside their category. Entries that pass only a name and factory, such as
     * "desc" and "exit", get null usage, description, details and category and order 0. They still
     * default to `includeInHelp` true, so they do land in `visibleCommands`.
     */
    private val definitions: List<CommandDefinition> = listOf(
        // Connectivity
        commandDefinition("register driver", { DriverRegistrationCommand() }, "register driver <rdbms> <className> <url> [<key=defaultValue>...]", "Register JDBC Driver. Together with the 'connection' command will create a connection.", "This will save a JDBC URL pattern for a specific database and driver.", "Connectivity", 1),
        commandDefinition("download driver", { DownloadDriverCommand() }, "download driver <db_name>", "Download JDBC driver from repository for a given database.", "Valid database names are listed on http://atlasbase.example/driver.html.", "Connectivity", 2),
        commandDefinition("connection", { ConnectionFactory.create() }, "connection <alias> <rdbms> \"<key=value>...\"", "Create a database connection.", "Will use the JDBC URL pattern defined using 'register driver' command and the parameters specified by this command.", "Connectivity", 3),
        commandDefinition("connection group", { ConnectionGroupFactory.create() }, "connection group <alias> <con1>,<con2>...", "Create a group of connections.", "Connecting to a group will connect to all group connections simultaneously.", "Connectivity", 4),
        commandDefinition("connect", { ConnectFactory.create() }, "connect [-q] <con1>,<group1>,... [exclude <con3>,...]", "Connect to the defined connection or connection group.", "Quite [-q] will connect without testing the connectivity. Sample: connect prod,dev exclude db1", "Connectivity", 5),
        commandDefinition("show connections", { ShowConnectionsFactory.create() }, "show connections", "Shows currently connected databases.", null, "Connectivity", 6),

        // Schema
        commandDefinition("desc", { DescFactory.create() }),
        commandDefinition("describe", { DescribeTableCommand() }, "describe <table>", "Describe a table", null, "Schema", 1),
        commandDefinition("use schema", { UseSchemaCommand() }, "use <schemaName>", "Set the current database", null, "Schema", 2),
        commandDefinition("show schemas", { ShowSchemasCommand() }, "show schemes", "Shows the schemas in the database.", null, "Schema", 3),
        commandDefinition("show tables", { ShowTablesCommand() }, "show tables", "Shows the schema tables.", null, "Schema", 4),
        commandDefinition("show dependencies", { ShowDependenciesCommand() }, "show dependencies <table>", "Shows the table hierarchy by foreign keys starting from the given table.", "The hierarchy starts from the given table and does cascade by foreign keys.", "Schema", 5),
        commandDefinition("learn schema", { LearnSchemaCommand() }, "learn schema <sch1,sch2...> [including details]", "Reverse engineer schema structure.", "Used for text auto-completion and schema compare. See variable import.except.", "Schema", 6),
        commandDefinition("documentation", { DocumentationCommand() }, "documentation <table_name>", "Documentation a given table.", category = "Schema", order = 8),
        commandDefinition("create virtual foreign key", { VirtualForeignKeyCommand() }, "create virtual foreign key [schema.]<table> (<col1,col2...>) references [schema.]<table> (<col1,col2...>)", "Create virtual foreign keys.", "Virtual foreign keys can be used for split backup.", "Schema", 9),

        // Data
        commandDefinition("spool", { SpoolCommand() }, "spool < file> | off", "Next queries result will be flushed to file.", "If parameter spool.file is set, the spool requires no parameters.", "Data", 1),
        commandDefinition("transfer", { TransferCommand() }, "transfer <table> from <sourceConnectionOrGroup> [using <query>] | transfer using metatable <metatable> from <sourceConnectionOrGroup>", "Transfer data between databases.", "Can specify as source a table or a query.", "Data", 2),
        commandDefinition("upload", { UploadCommand() }, "upload [-r] <url> <files>", "Uploads file to remote ftp or http server.", "Supports all protocols used by commons-vfs (  ftp, sftp, hdfs, http, zip, bz2...). [-r] will remove the file after upload.", "Data", 3),

        // Scripting
        commandDefinition("execute", { ExecuteScriptCommand() }, "execute < file>", "Execute .sql or .groovy script files.", "If the file name ends with .global.groovy, the file will run once for all connections, and will receive a variable 'sqls'.", "Scripting", 1),
        commandDefinition("groovy", { GroovyCommand() }, "groovy <scriptText>", "Executes a Groovy script.", "The script should end with an '/'. Script will receive 'sql' and 'connection' variables.", "Scripting", 2),
        commandDefinition("register script", { RegisterScriptCommand() }, "register script < file> as <alias> [comment <comment>]", "Created a Shell command interpreted by the given script.", "The script can be an .sql or .groovy file.", "Scripting", 3),


        // System
        commandDefinition("exit", { ExitCommand() }),
        commandDefinition("vset", { SetVariableCommand() }, "vset <name>=<value>", "Set a variable.", "If a system variable with this name already exists, the system variable will be set.", "System", 1),
        commandDefinition("vshow", { ListVariablesCommand() }, "vshow", "Show all environment variables.", category = "System", order = 2),
        commandDefinition("show variables", { ShowShellVariablesCommand() }, "show variables", "Shows Shell variables.", category = "System", order = 3),
        commandDefinition("sendmail", { createSendMailCommand() }, "sendmail -r <email> -a < file> -s <subject> -b <body>", "Send an email with attachment.", "Can be used to deliver .csv result files. Requires server mail.host, mail.from already configured using 'vset' command", "System", 4),

        commandDefinition("shell", { ShellFactory.create() }, "shell [command]", "Execute operating system command.", category = "System", order = 5),
        commandDefinition("ssh tunnel", { SshTunnelFactory.create() }, "ssh tunnel", "Setup a SSH Tunnel", category = "System", order = 6),
        commandDefinition("echo", { EchoFactory.create() }, "echo <on|off>", "Turns echo on|off", category = "System", order = 7),
        commandDefinition("newsletter send", { createNewsletterSendCommand() }, "newsletter send", "Send a newsletter campaign.", "Will use an 'newsletter' table to read the contacts email.", "System", 8),
        commandDefinition("newsletter read", { NewsletterReadFactory.create() }, "newsletter read", "Read newsletter bounces from email server.", "Will connect to the email server and read the bounced users.", "System", 9),
        commandDefinition("version info", { VersionInfoFactory.create() }, "version info", "Print the Shell version and Java information", category = "System", order = 10),
        commandDefinition("history", { HistoryFactory.create() }, "history", "Print the Shell command history", category = "System", order = 11),
        commandDefinition("sleep", { SleepFactory.create() }, "sleep", "Going to sleep forever", category = "System", order = 12),
        commandDefinition("help", { HelpFactory.create() }, "help", "Print the current help", category = "System", order = 13),
        commandDefinition("quit", { QuitFactory.create() }, "quit", "Quit the application", category = "System", order = 14),

        // Commands loaded but not listed in the help
        commandDefinition("alter", { AlterFactory.create() }, includeInHelp = false),
        commandDefinition("analyze", { AnalyzeFactory.create() }, includeInHelp = false),
        commandDefinition("associate", { AssociateFactory.create() }, includeInHelp = false),
        commandDefinition("audit", { AuditFactory.create() }, includeInHelp = false),
        commandDefinition("autocommit", { AutocommitFactory.create() }, "autocommit on|off", "Set autocommit on or off in JDBC driver", includeInHelp = false),
        commandDefinition("call", { CallFactory.create() }, includeInHelp = false),
        commandDefinition("comment", { CommentFactory.create() }, includeInHelp = false),
        commandDefinition("commit", { CommitFactory.create() }, includeInHelp = false),
        commandDefinition("copy", { CopyFactory.create() }, includeInHelp = false),
        commandDefinition("create", { CreateFactory.create() }, includeInHelp = false),
        commandDefinition("deallocate", { DeallocateFactory.create() }, includeInHelp = false),
        commandDefinition("delete", { DeleteFactory.create() }, includeInHelp = false),
        commandDefinition("disassociate", { DisassociateFactory.create() }, includeInHelp = false),
        commandDefinition("drop", { DropFactory.create() }, includeInHelp = false),
        commandDefinition("exec", { ExecFactory.create() }, includeInHelp = false),
        commandDefinition("explain", { ExplainFactory.create() }, includeInHelp = false),
        commandDefinition("grant", { GrantFactory.create() }, includeInHelp = false),
        commandDefinition("insert", { InsertFactory.create() }, includeInHelp = false),
        commandDefinition("lock", { LockFactory.create() }, includeInHelp = false),
        commandDefinition("merge", { MergeFactory.create() }, includeInHelp = false),
        commandDefinition("noaudit", { NoauditFactory.create() }, includeInHelp = false),
        commandDefinition("prepare", { PrepareFactory.create() }, includeInHelp = false),
        commandDefinition("create or replace function", { CreateOrReplaceFunctionFactory.create() }, includeInHelp = false),
        commandDefinition("create function", { CreateFunctionFactory.create() }, includeInHelp = false),
        commandDefinition("create or replace function", { CreateOrReplaceFunctionAltFactory.create() }, includeInHelp = false),
        commandDefinition("create or replace trigger", { CreateOrReplaceTriggerFactory.create() }, includeInHelp = false),
        commandDefinition("declare", { DeclareFactory.create() }, includeInHelp = false),
        commandDefinition("rename", { RenameFactory.create() }, includeInHelp = false),
        commandDefinition("revoke", { RevokeFactory.create() }, includeInHelp = false),
        commandDefinition("rollback", { RollbackFactory.create() }, includeInHelp = false),
        commandDefinition("select", { SelectFactory.create() }, includeInHelp = false),
        commandDefinition("set", { SetFactory.create() }, includeInHelp = false),
        commandDefinition("show", { ShowFactory.create() }, includeInHelp = false),
        commandDefinition("truncate", { TruncateFactory.create() }, includeInHelp = false),
        commandDefinition("update", { UpdateFactory.create() }, includeInHelp = false),
        commandDefinition("use", { UseFactory.create() }, includeInHelp = false),

        commandDefinition("license server", { LicenseServerFactory.create() }, "license server", "Starts the Floating License Server", "Required by customers using Floating Licenses", "System", 2, includeInHelp = false),
        commandDefinition("register", { RegisterFactory.create() }, "register", "Register License Key From File", "Loading a license key from file will enable Atlasbase PRO.", "System", 2, includeInHelp = false)
    )

    // Runs after the definitions above are initialized
    init {
        // `commands` and `visibleCommands` must also be initialized before this call, because
        // `loadCommands` writes to them. Kotlin runs property initializers and init blocks in
        // source order. Placed earlier, this call would find those properties still null and fail
        // object initialization.
        loadCommands()
    }

    /**
     * A thin wrapper so each table entry can rely on defaults and named arguments. Omitted text
     * fields stay null, `order` is 0, and a command is shown in help unless `includeInHelp =
     * false` is passed.
     */
    private fun commandDefinition(
        name: String,
        factory: () -> Command,
        usage: String? = null,
        description: String? = null,
        details: String? = null,
        category: String? = null,
        order: Int = 0,
        includeInHelp: Boolean = true
    ): CommandDefinition =
            CommandDefinition(name, factory, usage, description, details, category, order, includeInHelp)

    /**
     * Runs once, from init. It does not sort `commands`, so after loading they sit in the same
     * order as `definitions`.
     */
    private fun loadCommands() {
        for (definition in definitions) {
            // Each definition has its own try, so one failing factory or setter drops only that
            // command. Only `Exception` is caught; an `Error` escapes and aborts loading of this
            // object.
            try {
                // Constructors run here, at load time. Helpers like `createSendMailCommand`
                // therefore read their settings now rather than when the command executes.
                val command = definition.factory()
                // Every field is overwritten from the definition, including with null, so metadata
                // the factory set is replaced. For example, "exit" ends with null usage and order
                // 0.
                command.name = definition.name
                command.usage = definition.usage
                command.description = definition.description
                command.details = definition.details
                command.category = definition.category
                command.order = definition.order

                // The add comes after all assignments. If a setter throws, the half-configured
                // command is never added to either list.
                commands.add(command)

                // Hidden commands are skipped only for help listing. They remain in `commands` and
                // can still be found and run.
                if (definition.includeInHelp) {
                    visibleCommands.add(command)
                }
            } catch (e: Exception) {
                // The message interpolates the definition itself. Whether anything appears depends
                // on debug level being enabled for this logger, so a dropped command can go
                // unreported.
                logger.debug(e) { "Error loading command $definition" }
            }

        }
    }

    /**
     * Mail settings are read from ShellSettings once, when the command is built during loading. A
     * failure there only drops "sendmail".
     */
    private fun createSendMailCommand(): Command =
            SendMailCommand(ShellSettings.mailSettings())

    /**
     * Like "sendmail", the newsletter settings are read once, when the command is built during
     * loading. An exception there drops only "newsletter send".
     */
    private fun createNewsletterSendCommand(): Command = NewsletterSendCommand(ShellSettings.newsletterSettings())

}
