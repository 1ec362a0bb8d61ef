/*
 * Declares the shell's command kinds in two forms: subclasses of Command that add no members, and
 * factory objects whose create always returns a new plain Command. The two mail command kinds also
 * carry a MailSettings, which ShellSettings builds from the preferences when called, so a missing
 * mail preference fails at that call rather than when a command is later matched.
 */
package unnamed

// The shell's command classes and factories. Each only names a kind of command: the registry sets its
// name, help texts and pattern, and nothing here runs a command yet.

class DriverRegistrationCommand : Command()
/**
 * Every subclass here keeps the matcher, pattern and ordering of Command unchanged; its name stays
 * empty until set, and the lazy matcher, if read before then, is built from that empty name.
 */
class DownloadDriverCommand : Command()
class DescribeTableCommand : Command()
class UseSchemaCommand : Command()
class ShowSchemasCommand : Command()
class ShowTablesCommand : Command()
class ShowDependenciesCommand : Command()
class LearnSchemaCommand : Command()
class DocumentationCommand : Command()
class VirtualForeignKeyCommand : Command()
class SpoolCommand : Command()
class TransferCommand : Command()
class UploadCommand : Command()
class ExecuteScriptCommand : Command()
class GroovyCommand : Command()
class RegisterScriptCommand : Command()
class ExitCommand : Command()
class SetVariableCommand : Command()
class ListVariablesCommand : Command()
class ShowShellVariablesCommand : Command()
/**
 * The settings are fixed when the command is made, so later preference changes do not reach an
 * existing instance.
 */
class SendMailCommand(val settings: MailSettings) : Command()
class NewsletterSendCommand(val settings: MailSettings) : Command()

/** Builds a plain [Command] for the entries of the table that need no class of their own. */
abstract class CommandFactory {
    /**
     * Not open, so no factory object can change it: each call gives a new Command with an empty
     * name and null usage.
     */
    fun create(): Command = Command()
}

/**
 * Singletons that differ only in their type; create on any of them builds the same kind of object.
 */
object ConnectionFactory : CommandFactory()
object ConnectionGroupFactory : CommandFactory()
object ConnectFactory : CommandFactory()
object ShowConnectionsFactory : CommandFactory()
object DescFactory : CommandFactory()
object ShellFactory : CommandFactory()
object SshTunnelFactory : CommandFactory()
object EchoFactory : CommandFactory()
object NewsletterReadFactory : CommandFactory()
object VersionInfoFactory : CommandFactory()
object HistoryFactory : CommandFactory()
object SleepFactory : CommandFactory()
object HelpFactory : CommandFactory()
object QuitFactory : CommandFactory()
object AlterFactory : CommandFactory()
object AnalyzeFactory : CommandFactory()
object AssociateFactory : CommandFactory()
object AuditFactory : CommandFactory()
object AutocommitFactory : CommandFactory()
object CallFactory : CommandFactory()
object CommentFactory : CommandFactory()
object CommitFactory : CommandFactory()
object CopyFactory : CommandFactory()
object CreateFactory : CommandFactory()
object DeallocateFactory : CommandFactory()
object DeleteFactory : CommandFactory()
object DisassociateFactory : CommandFactory()
object DropFactory : CommandFactory()
object ExecFactory : CommandFactory()
object ExplainFactory : CommandFactory()
object GrantFactory : CommandFactory()
object InsertFactory : CommandFactory()
object LockFactory : CommandFactory()
object MergeFactory : CommandFactory()
object NoauditFactory : CommandFactory()
object PrepareFactory : CommandFactory()
object CreateOrReplaceFunctionFactory : CommandFactory()
object CreateFunctionFactory : CommandFactory()
object CreateOrReplaceFunctionAltFactory : CommandFactory()
object CreateOrReplaceTriggerFactory : CommandFactory()
object DeclareFactory : CommandFactory()
object RenameFactory : CommandFactory()
object RevokeFactory : CommandFactory()
object RollbackFactory : CommandFactory()
object SelectFactory : CommandFactory()
object SetFactory : CommandFactory()
object ShowFactory : CommandFactory()
object TruncateFactory : CommandFactory()
object UpdateFactory : CommandFactory()
object UseFactory : CommandFactory()
object LicenseServerFactory : CommandFactory()
object RegisterFactory : CommandFactory()

/** The mail server and sender address that the mail commands use. */
data class MailSettings(val host: String, val from: String)

/** The shell's mail and newsletter settings, read from the preferences; a missing one throws. */
object ShellSettings {
    // Both settings share the mail.host preference; only the sender key differs, mail.from here
    // and newsletter.from below.
    fun mailSettings() = MailSettings(setting("mail.host"), setting("mail.from"))

    fun newsletterSettings() = MailSettings(setting("mail.host"), setting("newsletter.from"))

    // Only an absent key throws; a stored empty string passes through as the value, so
    // MailSettings can hold an empty host or sender.
    private fun setting(key: String): String =
        PreferenceStore.getInstance().get(key) ?: throw IllegalStateException("The setting $key is missing")
}
