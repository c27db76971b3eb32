// Stand-in for the GeneXus-generated application under test (KB namespace gxdemo), used by stubs/execution.json.
package gxdemo;

// The KB's configuration class, that GXtestRunner initialises the application with.
public final class GXcfg {
}
